package com.raltafen.clm.dmt;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Reads a request document (requeteDMT or requeteIMT) and prints what the DMT client answers.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		String request = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
		DMTClient client = DMTClient.Factory.getInstance();
		System.out.println(request.contains("<requeteIMT") ? client.infosMT(request) : client.teledeclarerMT(request));
		System.exit(0);
	}

}
