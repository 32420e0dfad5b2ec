package com.raltafen.clm.cnam.core;

/**
 * Base des classes de paramètres constants des clients CNAM.
 */
public class CNAMParameters {

}
