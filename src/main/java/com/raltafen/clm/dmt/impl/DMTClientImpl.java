/*
 * Implements the DMTClient operations as SOAP 1.2 calls made through a CXF JAX-WS proxy. The two
 * remote operations are teledeclarerMT, which returns a filled PDF receipt, and lireMT, which
 * returns an SIINFOMTSIINFOMT structure. init must run before any service call: it resets the
 * per-thread CNAMContext parameter map, sets up the TLS manager and builds the proxy once, and
 * initSession can then add parameters on top. Each operation runs the TLS manager checks, builds
 * its request and a ContexteBAM from the context parameters, validates both against XSDs (failures
 * are only logged) and calls the proxy. The XML-string entry points unmarshal a request document,
 * run the same steps and return either response XML or a serialized CNAMError instead of throwing.
 */
package com.raltafen.clm.dmt.impl;

import com.raltafen.clm.cnam.core.CNAMContext;
import com.raltafen.clm.cnam.core.CNAMContextHolder;
import com.raltafen.clm.cnam.core.CNAMError;
import com.raltafen.clm.cnam.core.CNAMException;
import com.raltafen.clm.cnam.core.CNAMObjectFactory;
import com.raltafen.clm.cnam.core.CPSListenerAndTLSManager;
import com.raltafen.clm.cnam.core.ErrorHelper;
import com.raltafen.clm.cnam.core.impl.CNAMCheckCRL;
import com.raltafen.clm.cnam.core.impl.ErrorHandler;
import com.raltafen.clm.cnam.core.impl.SAMLMessageHandler;
import com.raltafen.clm.cnam.core.util.DateUtils;
import com.raltafen.clm.dmt.DMTClient;
import com.raltafen.clm.dmt.DMTException;
import com.raltafen.clm.dmt.DMTParameters;
import com.raltafen.clm.dmt.interceptor.RemoveEmptyTempsInterceptor;
import com.raltafen.clm.dmt.model.DMTRequest;
import com.raltafen.clm.dmt.model.DMTResponse;
import com.raltafen.clm.dmt.model.IMTRequest;
import com.raltafen.clm.security.CLMSecurityContext;
import com.raltafen.clm.tools.pdf.PdfUtil;
import com.sun.xml.bind.marshaller.NamespacePrefixMapper;

import fr.interregimes.declarationmedecintraitant.DMTService;
import fr.interregimes.declarationmedecintraitant.ObjectFactory;
import fr.interregimes.declarationmedecintraitant.TypeTeledeclarerMT;
import fr.interregimes.declarationmedecintraitant.TypeTeledeclarerMTResponse;
import fr.sesam_vitale.xmlschemas.cps.TypeDonneesCPS;
import fr.sesam_vitale.xmlschemas.vitale.TypeDonneesVitale;

import ir.si_infomt.SIINFOMTSIINFOMT;
import ir.si_reqmt.SIREQMTSIREQMT;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Resource;
import javax.net.ssl.SSLContext;
import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.ws.BindingProvider;

import org.apache.commons.lang3.StringUtils;
import org.apache.cxf.endpoint.Client;
import org.apache.cxf.frontend.ClientProxy;
import org.apache.cxf.jaxws.JaxWsProxyFactoryBean;
import org.apache.cxf.ws.addressing.MAPAggregator;
import org.apache.cxf.ws.addressing.soap.MAPCodec;
import org.apache.log4j.Logger;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import siram.bam.ctxbam.Assure;
import siram.bam.ctxbam.Beneficiaire;
import siram.bam.ctxbam.ContexteBAM;
import siram.bam.ctxbam.Couverture;
import siram.bam.ctxbam.NIR;
import siram.bam.ctxbam.NIRCertifie;
import siram.beneficiaire.BeneficiaireSIREQMT;
import siram.beneficiaire.CouvertureSIREQMT;
import siram.beneficiaire.MatriculeSIREQMT;

/**
 * Holds state across calls on the same instance: the lazily created service proxy and three cached
 * XSD schemas. Per-call data lives in the thread's CNAMContext parameter map, which init,
 * initSession and the operation methods all read and write.
 */
public class DMTClientImpl implements DMTClient {

    /**
     * Classpath resource path of the PDF form that createReceipt fills; the PDF field name
     * constants below must match the field names in that form.
     */
    private static final String RECEIPT_MODEL = "models/receiptForm.pdf";

    private static final String BENEFICIAIRE_PDF_FIELD = "beneficiaire";

    private static final String ASSURE_PDF_FIELD = "assure";

    private static final String PS_PDF_FIELD = "ps";

    private static final Logger LOGGER = Logger.getLogger(DMTClientImpl.class);

    private static final String DATE_PDF_FIELD = "date";

    private static final String NUMERO_PDF_FIELD = "numero";

    private static final String ORGANISME_PDF_FIELD = "organisme";

    /**
     * SimpleDateFormat keeps mutable state, so each thread gets its own instance. The pattern
     * prints day/month/year, then the time with 24-hour hours. It is used for the date on the
     * receipt and for the date in DMTResponse.
     */
    private static final ThreadLocal<DateFormat> DATE_FORMAT = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        }
    };

    /**
     * Created by the first successful init and reused by every later call on this instance; stays
     * null until then.
     */
    private DMTService dmtService;

    /**
     * Injected by name. It supplies the SSL context, the card and professional checks, and the TLS
     * settings applied to the proxy.
     */
    @Resource(name = "cnam-core.cpsTlsManager")
    private CPSListenerAndTLSManager cpsListenerAndTLSManager;

    /**
     * XSD for the SI_REQMT request.
     */
    private Schema schema;

    /**
     * DMT XSD for TeledeclarerMT input.
     */
    private Schema schemaDMT;

    /**
     * XSD for ContexteBAM.
     */
    private Schema schemaBAM;

    /**
     * Each call clears the current context and refills it, so any parameters from earlier init or
     * initSession calls on this thread are lost. The passed map is also modified in place.
     */
    @Override
    public void init(Map<String, String> parameters) throws CNAMException {
        LOGGER.info("init parameters : " + parameters);

        // Splits a billing identifier into a value made of its first eight characters and a key
        // made of its last character. For example, "123456789" gives value "12345678" and key "9".
        // A value shorter than nine characters reuses its last character in both parts.
        if (parameters.containsKey("identifiant.facturation")) {
            String identifiantFacturation = parameters.get("identifiant.facturation");

            parameters.put("porteur.situationExercice.situationFacturation.identifiantFacturation.value",
                    StringUtils.left(identifiantFacturation, 8));
            parameters.put("porteur.situationExercice.situationFacturation.identifiantFacturation.cle",
                    StringUtils.right(identifiantFacturation, 1));
        }

        // Clearing must come before putAll, or values from an earlier session would survive next
        // to the new ones.
        CNAMContextHolder.currentContext().clear();
        CNAMContextHolder.currentContext().getParameters().putAll(parameters);

        // The TLS manager is initialised and a new SSL context is created on every init. That
        // context is only applied to the proxy when the proxy is first built below.
        cpsListenerAndTLSManager.init(parameters);
        final SSLContext sslContext = cpsListenerAndTLSManager.createSSLContext();

        // The proxy, its handlers, interceptors and TLS settings are built only on the first call.
        // Later calls keep them even if DMT_SERVER_URL changes. The missing-URL error is raised
        // only while no proxy exists yet.
        if (dmtService == null) {
            if (parameters.get(DMTParameters.DMT_SERVER_URL) == null) {
                throw new DMTException("DMT_CLIENT_000");
            } else {

                // Uses the SOAP 1.2 binding at the configured URL, with DMTService as the service
                // endpoint interface.
                JaxWsProxyFactoryBean factory = new JaxWsProxyFactoryBean();
                factory.setBindingId("http://schemas.xmlsoap.org/wsdl/soap12/");
                factory.setServiceClass(DMTService.class);
                factory.setAddress(parameters.get(DMTParameters.DMT_SERVER_URL));
                dmtService = (DMTService) factory.create();

                BindingProvider provider = (BindingProvider) dmtService;
                // Turns WS-Addressing on for requests and turns off CXF schema validation of
                // messages. The code validates its own payloads against XSDs before sending.
                provider.getRequestContext().put("org.apache.cxf.ws.addressing.using", Boolean.TRUE);
                provider.getRequestContext().put("schema-validation-enabled", Boolean.FALSE);
                SAMLMessageHandler handler = new SAMLMessageHandler();
                // setHandlerChain replaces the whole JAX-WS handler chain, so the SAML handler is
                // the only handler on this binding.
                provider.getBinding().setHandlerChain(Collections.singletonList(handler));

                Client cxfClient = ClientProxy.getClient(dmtService);
                // MAPAggregator and MAPCodec are the CXF interceptors that build and write
                // WS-Addressing headers on outgoing messages. The two inbound interceptors process
                // every response before it is unmarshalled.
                cxfClient.getOutInterceptors().add(new MAPAggregator());
                cxfClient.getOutInterceptors().add(new MAPCodec());
                cxfClient.getInInterceptors().add(new ErrorHandler());
                cxfClient.getInInterceptors().add(new RemoveEmptyTempsInterceptor());
                // Sets a CXF service property that makes operations be treated as document/literal
                // bare.
                cxfClient.getEndpoint().getEndpointInfo().getService().setProperty("soap.force.doclit.bare", true);

                // Declares fixed namespace prefixes on the SOAP envelope through the CXF request
                // context property, so the context headers use these prefixes.
                HashMap<String, String> envelopeNamespaces = new HashMap<String, String>();
                envelopeNamespaces.put("ctxlps", "urn:siram:lps:ctxlps");
                envelopeNamespaces.put("ctxbam", "urn:siram:bam:ctxbam");
                envelopeNamespaces.put("cer", "http://www.cnamts.fr/CertificatMedical");
                provider.getRequestContext().put("soap.env.ns.map", envelopeNamespaces);

                // Applies the SSL context created above to this proxy. This is why TLS settings
                // only take effect on the call that builds the proxy.
                cpsListenerAndTLSManager.setTLS(provider, sslContext);

                // Runs after the proxy is fully configured. Any exception it throws leaves
                // dmtService already set, so a later init skips the build.
                CNAMCheckCRL.checkServerCertificate(sslContext, parameters.get(DMTParameters.DMT_SERVER_URL));
            }
        }
    }

    /**
     * Unlike init, this adds to the current context without clearing it and does not touch TLS or
     * the proxy. A key given here replaces the same key set by init.
     */
    @Override
    public void initSession(Map<String, String> parameters) {
        LOGGER.info("initSession parameters : " + parameters);

        // Runs first so that blank AMO codes are dropped and never copied into the context.
        removeBlankParameters(parameters);

        // Same billing identifier split as in init, so the context gets both derived keys
        // whichever method provided the identifier.
        if (parameters.containsKey("identifiant.facturation")) {
            String identifiantFacturation = parameters.get("identifiant.facturation");

            parameters.put("porteur.situationExercice.situationFacturation.identifiantFacturation.value",
                    StringUtils.left(identifiantFacturation, 8));
            parameters.put("porteur.situationExercice.situationFacturation.identifiantFacturation.cle",
                    StringUtils.right(identifiantFacturation, 1));
        }

        CNAMContextHolder.currentContext().getParameters().putAll(parameters);
    }

    /**
     * Expects init, and optionally initSession, to have filled the context. The declaration
     * request and the receipt names are read from that context only.
     */
    @Override
    public byte[] teledeclarerMT() throws CNAMException {
        LOGGER.info("teledeclarerMT");
        // The TLS manager checks and PS parameter setup run in this order before the request is
        // built. readFacturation is set to true for declarations, while infosMTStructuredResponse
        // sets it to false.
        cpsListenerAndTLSManager.check(true);
        cpsListenerAndTLSManager.checkPS();
        CNAMContextHolder.currentContext().setReadFacturation(true);
        cpsListenerAndTLSManager.initPSParams();

        TypeTeledeclarerMTResponse response = callTeledeclarerMT();

        // The receipt is built from the response plus names taken from the context parameters.
        return createReceipt(response);
    }

    /**
     * Returns the lireMT response as compact UTF-8 XML with no XML declaration. A CNAMException
     * from the lookup, such as IMT_ERR_001, is rethrown unchanged. Any other exception is logged
     * and wrapped as DMT_CLIENT_001 with its message.
     */
    @Override
    public String infosMT(Map<String, String> parameters) throws CNAMException {
        LOGGER.info("infosMT");

        try {
            SIINFOMTSIINFOMT lireMT = infosMTStructuredResponse(parameters);

            JAXBContext jaxbContext = JAXBContext.newInstance(SIINFOMTSIINFOMT.class);
            Marshaller marshaller = jaxbContext.createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, false);
            marshaller.setProperty("com.sun.xml.bind.xmlDeclaration", Boolean.FALSE);
            // Gives two namespaces fixed prefixes and leaves every other namespace to the
            // marshaller's suggested prefix. The prefix mapper property name is specific to the
            // JAXB reference implementation.
            marshaller.setProperty("com.sun.xml.bind.namespacePrefixMapper", new NamespacePrefixMapper() {
                public String getPreferredPrefix(String namespaceUri, String suggestion, boolean requirePrefix) {
                    if (namespaceUri.equals("urn:ir:si_infomt")) {
                        return "infomt";
                    }
                    if (namespaceUri.equals("urn:siram:beneficiaire")) {
                        return "beneficiaire";
                    }
                    return suggestion;
                }
            });

            StringWriter sw = new StringWriter();
            // SIINFOMTSIINFOMT is wrapped in an explicit JAXBElement so the output has a named
            // root element in its namespace.
            JAXBElement<SIINFOMTSIINFOMT> element = new JAXBElement<SIINFOMTSIINFOMT>(new QName("urn:ir:si_infomt", "SIINFOMTSIINFOMT"),
                    SIINFOMTSIINFOMT.class, lireMT);
            marshaller.marshal(element, sw);
            return sw.toString();
        } catch (CNAMException e) {
            throw e;
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new DMTException("DMT_CLIENT_001", e.getMessage());
        }
    }

    /**
     * Validates the regime code, stores the parameters in the context, runs the TLS manager
     * checks, builds an SI_REQMT request and a ContexteBAM without certification date, then calls
     * lireMT. Unlike init, it adds to the context without clearing it.
     */
    @Override
    public SIINFOMTSIINFOMT infosMTStructuredResponse(Map<String, String> parameters) throws CNAMException {
        LOGGER.info("infosMT parameters : " + parameters);

        // Must run before the regime check. A blank code such as "  " is removed and then reported
        // as missing (IMT_ERR_001) rather than as a bad length.
        removeBlankParameters(parameters);

        String grandRegime = parameters.get("contratAMO.organismeAMO.codeRegime");
        if (grandRegime == null) {
            throw new DMTException("IMT_ERR_001");
        }
        // The regime code must be exactly two characters. For example, "1" or "123" raises
        // IMT_ERR_002 with the value given.
        if (grandRegime.length() != 2) {
            throw new DMTException("IMT_ERR_002", grandRegime);
        }

        // The parameters are copied into the context before the TLS manager checks run, so those
        // checks and initPSParams see them.
        CNAMContextHolder.currentContext().getParameters().putAll(parameters);
        cpsListenerAndTLSManager.check(true);
        cpsListenerAndTLSManager.checkPS();
        CNAMContextHolder.currentContext().setReadFacturation(false);
        cpsListenerAndTLSManager.initPSParams();

        SIREQMTSIREQMT demanderInfoMT = new SIREQMTSIREQMT();

        // Required
        demanderInfoMT.setTemps(DateUtils.INSTANCE.currentXMLDateUTC());
        demanderInfoMT.setBENEFICIAIRE(new BeneficiaireSIREQMT());
        // The birth date is passed through as the raw parameter string, with no parsing or format
        // check here.
        demanderInfoMT.getBENEFICIAIRE().setDateNai(parameters.get("beneficiaire.identite.dateNaissance.value"));
        demanderInfoMT.getBENEFICIAIRE().setNirOD(new MatriculeSIREQMT());
        demanderInfoMT.getBENEFICIAIRE().getNirOD().setNum(parameters.get("contratAMO.matriculeAssure.value"));
        demanderInfoMT.getBENEFICIAIRE().getNirOD().setCle(parameters.get("contratAMO.matriculeAssure.cle"));

        // Optional
        if (StringUtils.isNotEmpty(parameters.get("beneficiaire.identite.NIRcertifie.value"))) {
            // The beneficiary's own certified number is sent only when its value is non-empty. The
            // key is copied as given, even if it is missing.
            demanderInfoMT.getBENEFICIAIRE().setNir(new MatriculeSIREQMT());
            demanderInfoMT.getBENEFICIAIRE().getNir().setNum(parameters.get("beneficiaire.identite.NIRcertifie.value"));
            demanderInfoMT.getBENEFICIAIRE().getNir().setCle(parameters.get("beneficiaire.identite.NIRcertifie.cle"));
        }
        if (StringUtils.isNotEmpty(parameters.get("beneficiaire.identite.dateNaissance.rang"))) {
            // The birth rank must parse as a long. A non-numeric value throws
            // NumberFormatException, which infosMT(Map) turns into DMT_CLIENT_001.
            demanderInfoMT.getBENEFICIAIRE().setRangNai(
                    BigInteger.valueOf(Long.parseLong(parameters.get("beneficiaire.identite.dateNaissance.rang"))));
        }

        // Organisme and entiteGestion may be null when removeBlankParameters dropped a blank code.
        // Only the regime code is guaranteed present at this point.
        demanderInfoMT.getBENEFICIAIRE().setCOUVERTURE(new CouvertureSIREQMT());
        demanderInfoMT.getBENEFICIAIRE().getCOUVERTURE().setGrandRegime(grandRegime);
        demanderInfoMT.getBENEFICIAIRE().getCOUVERTURE().setOrganisme(parameters.get("contratAMO.organismeAMO.codeCaisse"));

        demanderInfoMT.getBENEFICIAIRE().getCOUVERTURE().setEntiteGestion(parameters.get("contratAMO.organismeAMO.codeCentre"));

        // validate the request against its XSD; errors are only logged
        try {
            // The schema is loaded from the classpath on first use and reused by later calls on
            // this instance.
            if (schema == null) {
                SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
                schema = schemaFactory.newSchema(getClass().getClassLoader().getResource("DMT-1.70/xsd/IMT/ROOT_si_reqmt_SI_REQMT_V01_02.xsd"));
            }

            JAXBContext jaxbContext = JAXBContext.newInstance(SIREQMTSIREQMT.class);
            Marshaller marshaller = jaxbContext.createMarshaller();
            marshaller.setSchema(schema);
            JAXBElement<SIREQMTSIREQMT> element = new JAXBElement<SIREQMTSIREQMT>(new QName("urn:ir:si_reqmt", "SI_REQMT"),
                    SIREQMTSIREQMT.class, demanderInfoMT);
            // Marshalling to a no-op SAX handler only runs the schema check. Nothing is produced,
            // and the request is sent below even when validation fails.
            marshaller.marshal(element, new DefaultHandler());
        } catch (SAXException e) {
            LOGGER.error(e.getMessage(), e);
        } catch (JAXBException e) {
            LOGGER.error(e.getMessage(), e);
        }

        try {
            // createContexteBAM is called with false, so no NIR certification date is put in the
            // context for this request. A failure from the proxy is converted by ErrorHelper with
            // code DMT_CLIENT_002, and the exception it returns is thrown.
            return dmtService.lireMT(demanderInfoMT, null, CNAMObjectFactory.INSTANCE.createContextLPS(), createContexteBAM(parameters, false), null);
        } catch (Exception e) {
            throw ErrorHelper.handleException(e, "DMT_CLIENT_002", DMTException.class);
        }
    }

    /**
     * Reads an SIINFOMTSIINFOMT response from a saved XML file instead of calling the service. No
     * TLS manager check, init or context is needed.
     */
    @Override
    public SIINFOMTSIINFOMT infosMTHomologation(String responseFile) throws CNAMException {
        InputStream stream = null;
        XMLStreamReader xsr = null;
        try {
            // The name is looked up as a classpath resource first and used as a file system path
            // only when no resource is found.
            stream = getClass().getClassLoader().getResourceAsStream(responseFile);
            if (stream == null) {
                stream = new FileInputStream(new File(responseFile));
            }

            // DTD support and external entity resolution are turned off on the StAX factory used
            // to read the file.
            XMLInputFactory xif = XMLInputFactory.newFactory();
            xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            xif.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
            xsr = xif.createXMLStreamReader(stream);
            // skip the enclosing elements to reach the response payload
            xsr.nextTag();
            xsr.nextTag();
            xsr.nextTag();

            // After the three nextTag calls the reader sits on the third nested start element.
            // Unmarshalling starts there and binds that element to SIINFOMTSIINFOMT, whatever its
            // name.
            JAXBContext jc = JAXBContext.newInstance(SIINFOMTSIINFOMT.class);
            Unmarshaller unmarshaller = jc.createUnmarshaller();
            JAXBElement<SIINFOMTSIINFOMT> je = unmarshaller.unmarshal(xsr, SIINFOMTSIINFOMT.class);
            return je.getValue();
        } catch (Exception e) {
            // Every failure, including a missing file, becomes a DMTException whose first argument
            // is the original message.
            throw new DMTException(e.getMessage(), e);
        } finally {
            // Closing is done quietly. A close failure is logged and does not hide the result or
            // the exception from the try block.
            try {
                if (xsr != null) {
                    xsr.close();
                }
                if (stream != null) {
                    stream.close();
                }
            } catch (Exception e) {
                LOGGER.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Create the PDF receipt.
     * 
     * @param response
     *            the response of the DMT webservice
     * @return the content of the receipt file
     */
    private static byte[] createReceipt(TypeTeledeclarerMTResponse response) {
        // With a null response the organisme, number and date fields stay null. The form is still
        // filled with the names from the context.
        String organisme = null;
        String numero = null;
        String date = null;
        if (response != null) {
            organisme = response.getREPMTRAIT().getDECLARATION().getORGANISME().getNom();
            numero = response.getREPMTRAIT().getDECLARATION().getNumero();
            // The response timestamp is converted through GregorianCalendar to Date and printed
            // with the thread's formatter.
            date = DATE_FORMAT.get().format(response.getREPMTRAIT().getTemps().toGregorianCalendar().getTime());
        }
        CNAMContext context = CNAMContextHolder.currentContext();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Map<String, String> fields = new HashMap<String, String>();
        fields.put(ORGANISME_PDF_FIELD, organisme);
        fields.put(NUMERO_PDF_FIELD, numero);
        fields.put(DATE_PDF_FIELD, date);
        // A missing parameter is concatenated as the text "null" by Java string concatenation.
        fields.put(PS_PDF_FIELD, context.getParameters().get("porteur.caracteristiquesNationales.nomExercice") + " "
                + context.getParameters().get("porteur.prenomUsuel"));
        fields.put(ASSURE_PDF_FIELD, context.getParameters().get("nomAssure") + " " + context.getParameters().get("prenomAssure"));
        // The beneficiary name uses the first non-empty one of nomUsuel, nomFamille and nomUsage,
        // each followed by prenom. If all three are empty, no beneficiary field is put.
        if (StringUtils.isNotEmpty(context.getParameters().get("beneficiaire.identite.nomDetaille.nomUsuel"))) {
            fields.put(BENEFICIAIRE_PDF_FIELD, context.getParameters().get("beneficiaire.identite.nomDetaille.nomUsuel") + " "
                    + context.getParameters().get("beneficiaire.identite.nomDetaille.prenom"));
        } else if (StringUtils.isNotEmpty(context.getParameters().get("beneficiaire.identite.nomDetaille.nomFamille"))) {
            fields.put(BENEFICIAIRE_PDF_FIELD, context.getParameters().get("beneficiaire.identite.nomDetaille.nomFamille") + " "
                    + context.getParameters().get("beneficiaire.identite.nomDetaille.prenom"));
        } else if (StringUtils.isNotEmpty(context.getParameters().get("beneficiaire.identite.nomDetaille.nomUsage"))) {
            fields.put(BENEFICIAIRE_PDF_FIELD, context.getParameters().get("beneficiaire.identite.nomDetaille.nomUsage") + " "
                    + context.getParameters().get("beneficiaire.identite.nomDetaille.prenom"));
        }
        // Reads the template from the classpath and writes the filled PDF into the in-memory
        // buffer returned below.
        PdfUtil.fillForm(DMTClientImpl.class.getClassLoader().getResourceAsStream(RECEIPT_MODEL), baos, fields);

        return baos.toByteArray();
    }

    /**
     * Entry point for an XML request document. A teledeclarerMT section runs a full declaration
     * and returns DMTResponse XML. A cerfa section with a file path writes the form and returns an
     * empty DMTResponse. Errors are returned as a serialized CNAMError rather than thrown.
     */
    @Override
    public String teledeclarerMT(String xmlInput) throws Exception {
        try {

            // These are JVM-wide system properties that select the SAAJ SOAP 1.2 factory classes
            // for CXF. They affect every thread in the process, not just this call.
            System.setProperty("org.apache.cxf.binding.soap.messageFactoryClassName", "com.sun.xml.messaging.saaj.soap.ver1_2.SOAPMessageFactory1_2Impl");
            System.setProperty("org.apache.cxf.binding.soap.soapFactoryClassName", "com.sun.xml.messaging.saaj.soap.ver1_2.SOAPFactory1_2Impl");

            // DTD support and external entity resolution are turned off for the incoming request
            // document.
            XMLInputFactory xif = XMLInputFactory.newFactory();
            xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            xif.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
            XMLStreamReader xsr = xif.createXMLStreamReader(new StringReader(xmlInput));

            JAXBContext jaxbContext = JAXBContext.newInstance(DMTRequest.class);
            Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();

            final DMTRequest dmtRequest = (DMTRequest) unmarshaller.unmarshal(xsr);

            if (dmtRequest.getTeledeclarerMT() != null) {

                // The flag is added to the init map before init runs, so it is copied into the
                // context and passed to the TLS manager.
                dmtRequest.getInit().put("TLVSV12_JRE6_COMPATIBILITY", "true");

                // init runs before initSession, so it clears the context first and the session
                // values are then layered on top.
                init(dmtRequest.getInit());

                initSession(dmtRequest.getInitSession());

                // Same check order as teledeclarerMT(): TLS manager checks, readFacturation set to
                // true, then PS parameters.
                cpsListenerAndTLSManager.check(true);
                cpsListenerAndTLSManager.checkPS();
                CNAMContextHolder.currentContext().setReadFacturation(true);
                cpsListenerAndTLSManager.initPSParams();

                TypeTeledeclarerMTResponse response = callTeledeclarerMT();
                final byte[] receipt = createReceipt(response);

                // The receipt file path comes from the teledeclarerMT section, not from init.
                String receiptPath = dmtRequest.getTeledeclarerMT().get(DMTParameters.DMT_CHEMIN_FICHIER);

                // The file is written only when a path is given. Write failures are reported as
                // DMT_CLIENT_001, which the outer catch serializes.
                if (StringUtils.isNotEmpty(receiptPath)) {
                    try {
                        FileOutputStream fos = new FileOutputStream(receiptPath);
                        fos.write(receipt);
                        fos.flush();
                        fos.close();
                    } catch (FileNotFoundException e) {
                        throw new DMTException("DMT_CLIENT_001", e.getMessage());
                    } catch (IOException e) {
                        throw new DMTException("DMT_CLIENT_001", e.getMessage());
                    }
                }

                // The same three values as on the receipt, read directly from the response and
                // formatted the same way.
                DMTResponse dmtResponse = new DMTResponse();
                dmtResponse.setOrganisme(response.getREPMTRAIT().getDECLARATION().getORGANISME().getNom());
                dmtResponse.setNumero(response.getREPMTRAIT().getDECLARATION().getNumero());
                dmtResponse.setDate(DATE_FORMAT.get().format(response.getREPMTRAIT().getTemps().toGregorianCalendar().getTime()));

                jaxbContext = JAXBContext.newInstance(DMTResponse.class);
                Marshaller marshaller = jaxbContext.createMarshaller();
                marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
                marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);

                StringWriter sw = new StringWriter();
                marshaller.marshal(dmtResponse, sw);
                return sw.toString();
            } else if (dmtRequest.getCerfa() != null) {
                byte[] cerfa = getCerfa(dmtRequest.getCerfa());
                String path = dmtRequest.getCerfa().get(DMTParameters.DMT_CHEMIN_FICHIER);

                // A CERFA form is returned only when a target path is given. Without a path the
                // flow falls through to UnsupportedOperationException below.
                if (StringUtils.isNotEmpty(path)) {
                    try {
                        FileOutputStream fos = new FileOutputStream(path);
                        fos.write(cerfa);
                        fos.flush();
                        fos.close();
                    } catch (FileNotFoundException e) {
                        throw new DMTException("DMT_CLIENT_001", e.getMessage());
                    } catch (IOException e) {
                        throw new DMTException("DMT_CLIENT_001", e.getMessage());
                    }

                    jaxbContext = JAXBContext.newInstance(DMTResponse.class);
                    Marshaller marshaller = jaxbContext.createMarshaller();
                    marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
                    marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);

                    StringWriter sw = new StringWriter();
                    marshaller.marshal(new DMTResponse(), sw);
                    return sw.toString();
                }
            }

            // Reached when neither section is present, or when the cerfa section has no path. The
            // generic catch then returns a CNAMError with code 999.
            throw new UnsupportedOperationException();
        } catch (CNAMException e) {
            LOGGER.error(e.getMessage(), e);

            // A CNAMException keeps its error code, message, detail code and detail label in the
            // returned error text.
            CNAMError cnamError = new CNAMError(e.getErrorCode(), e.getMessage(), e.getDetailCode(), e.getDetailLabel());
            return cnamError.toString();
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);

            // Any other failure gets code 999 and the message of a DMT_CLIENT_001 exception built
            // from the original message.
            CNAMError cnamError = new CNAMError();
            final DMTException dmtException = new DMTException("DMT_CLIENT_001", e.getMessage());
            cnamError.setCode("999");
            cnamError.setMessage(dmtException.getMessage());
            return cnamError.toString();
        }
    }

    /**
     * Entry point for an XML lookup request. It runs init with the init section and then infosMT
     * with the infosMT section, with no initSession step.
     */
    @Override
    public String infosMT(String xmlInput) throws Exception {
        try {

            // Same JVM-wide SOAP factory properties as in teledeclarerMT(String).
            System.setProperty("org.apache.cxf.binding.soap.messageFactoryClassName", "com.sun.xml.messaging.saaj.soap.ver1_2.SOAPMessageFactory1_2Impl");
            System.setProperty("org.apache.cxf.binding.soap.soapFactoryClassName", "com.sun.xml.messaging.saaj.soap.ver1_2.SOAPFactory1_2Impl");

            XMLInputFactory xif = XMLInputFactory.newFactory();
            xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            xif.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
            XMLStreamReader xsr = xif.createXMLStreamReader(new StringReader(xmlInput));

            JAXBContext jaxbContext = JAXBContext.newInstance(IMTRequest.class);
            Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();

            IMTRequest imtRequest = (IMTRequest) unmarshaller.unmarshal(xsr);

            // The compatibility flag is added before init copies the map into the context.
            imtRequest.getInit().put("TLVSV12_JRE6_COMPATIBILITY", "true");
            init(imtRequest.getInit());

            // The infosMT section map is used directly as the lookup parameters, so
            // removeBlankParameters modifies it in place.
            return infosMT(imtRequest.getInfosMT());
        } catch (CNAMException e) {
            LOGGER.error(e.getMessage(), e);

            CNAMError cnamError = new CNAMError(e.getErrorCode(), e.getMessage(), e.getDetailCode(), e.getDetailLabel());
            return cnamError.toString();
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);

            CNAMError cnamError = new CNAMError();
            final DMTException dmtException = new DMTException("DMT_CLIENT_001", e.getMessage());
            // Unlike teledeclarerMT(String), the code here is taken from the DMT_CLIENT_001
            // exception rather than being fixed at 999.
            cnamError.setCode(dmtException.getErrorCode());
            cnamError.setMessage(dmtException.getMessage());
            return cnamError.toString();
        }
    }

    /**
     * Call the "TeledeclarerMT" web service.
     * 
     * @return the response
     * @throws DMTException
     *             when a technical error occur
     */
    private TypeTeledeclarerMTResponse callTeledeclarerMT() throws DMTException {
        // Builds the request entirely from the current context, so init and the PS checks must
        // have run first.
        final TypeTeledeclarerMT teledeclarerMT = new ObjectFactory().createTypeTeledeclarerMT();

        TypeDonneesVitale donneesVitaleBody = CNAMContextHolder.currentContext().createDonneesVitale();
        // The card's external identification is cleared and the level is set before the card data
        // is attached to the request.
        donneesVitaleBody.getCarte().setIdentificationExterne(null);
        donneesVitaleBody.setNiveau("01.00");
        teledeclarerMT.setDonneesVitale(donneesVitaleBody);

        TypeDonneesCPS donneesCPSBody = CNAMContextHolder.currentContext().createDonneesCPS();
        // The national characteristics of the card holder are removed from the CPS data sent in
        // the request.
        donneesCPSBody.getPorteur().setCaracteristiquesNationales(null);
        teledeclarerMT.setDonneesCPS(donneesCPSBody);

        // validate the request against its XSD; errors are only logged
        try {
            // The declaration schema is loaded from the classpath on first use and cached on this
            // instance.
            if (schemaDMT == null) {
                SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
                schemaDMT = schemaFactory.newSchema(getClass().getClassLoader().getResource("DMT-1.70/xsd/DMT/TeledeclarerMT_Donnee.xsd"));
            }

            JAXBContext jaxbContext = JAXBContext.newInstance(TypeTeledeclarerMT.class);
            Marshaller marshaller = jaxbContext.createMarshaller();
            marshaller.setSchema(schemaDMT);
            JAXBElement<TypeTeledeclarerMT> element = new JAXBElement<TypeTeledeclarerMT>(new QName(
                    "http://www.InterRegimes.fr/DeclarationMedecinTraitant", "TeledeclarerMT"), TypeTeledeclarerMT.class, teledeclarerMT);
            // Only runs the schema check. A failure is logged and the request is still sent.
            marshaller.marshal(element, new DefaultHandler());
        } catch (SAXException e) {
            LOGGER.error(e.getMessage(), e);
        } catch (JAXBException e) {
            LOGGER.error(e.getMessage(), e);
        }

        try {
            // This is the live context map, so removeBlankParameters in createContexteBAM also
            // drops blank AMO codes from the context.
            final Map<String, String> parameters = CNAMContextHolder.currentContext().getParameters();
            // The certification date is included here. A proxy failure is converted by ErrorHelper
            // with code DMT_CLIENT_001 and the returned exception is thrown.
            return dmtService.teledeclarerMT(teledeclarerMT, null, CNAMObjectFactory.INSTANCE.createContextLPS(), createContexteBAM(parameters, true), null);
        } catch (Exception e) {
            throw ErrorHelper.handleException(e, "DMT_CLIENT_001", DMTException.class);
        }
    }

    /**
     * Needs no init or TLS setup. The form is filled by FillCerfa from the given parameters into
     * an in-memory buffer.
     */
    @Override
    public byte[] getCerfa(Map<String, String> parameters) throws CNAMException {
        LOGGER.info("getCerfa parameters : " + parameters);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        FillCerfa.fillCerfa(parameters, baos);
        return baos.toByteArray();
    }

    /**
     * Builds the context header sent with each call. Converter-filled metadata comes first, then
     * fixed header values, then coverage and beneficiary data from the parameters, then an XSD
     * check that only logs.
     */
    private ContexteBAM createContexteBAM(Map<String, String> parameters, boolean includeDateCertificationNir) {
        ContexteBAM contexteBAM = new ContexteBAM();

        // The bean converter is a shared singleton. Its prefix is set so that only keys starting
        // with "contexteBAM." fill the metadata, then reset to empty for other callers.
        CNAMObjectFactory.INSTANCE.getBeanConverter().setPrefix("contexteBAM.");
        CNAMObjectFactory.INSTANCE.getBeanConverter().putMetadata(contexteBAM, parameters);
        CNAMObjectFactory.INSTANCE.getBeanConverter().setPrefix("");

        // These are set after the converter runs, so they replace any value it wrote to the same
        // fields. Each call gets a new random id and the current UTC time.
        contexteBAM.setId(UUID.randomUUID().toString());
        contexteBAM.setVersion("01_02");
        contexteBAM.setEmetteur(CLMSecurityContext.get().getKeyStoreInfo().getNameId());
        contexteBAM.setTemps(DateUtils.INSTANCE.currentXMLDateUTC());

        // Modifies the caller's map, which for declarations is the context parameter map.
        removeBlankParameters(parameters);

        // Blank regime, caisse or centre codes were removed above, so those fields are null here
        // rather than blank strings.
        contexteBAM.setCouverture(new Couverture());
        contexteBAM.getCouverture().setGrandRegime(parameters.get("contratAMO.organismeAMO.codeRegime"));
        contexteBAM.getCouverture().setOrganisme(parameters.get("contratAMO.organismeAMO.codeCaisse"));
        contexteBAM.getCouverture().setCodeCentre(parameters.get("contratAMO.organismeAMO.codeCentre"));
        contexteBAM.getCouverture().setAssure(new Assure());
        contexteBAM.getCouverture().getAssure().setId(new NIR());
        contexteBAM.getCouverture().getAssure().getId().setNum(parameters.get("contratAMO.matriculeAssure.value"));
        contexteBAM.getCouverture().getAssure().getId().setCle(parameters.get("contratAMO.matriculeAssure.cle"));
        contexteBAM.getCouverture().setBeneficiaire(new Beneficiaire());

        // The certified number is added only when its value is non-empty. Its date is added only
        // for declarations.
        if (StringUtils.isNotEmpty(parameters.get("beneficiaire.identite.NIRcertifie.value"))) {
            contexteBAM.getCouverture().getBeneficiaire().setNir(new NIRCertifie());
            contexteBAM.getCouverture().getBeneficiaire().getNir().setNum(parameters.get("beneficiaire.identite.NIRcertifie.value"));
            contexteBAM.getCouverture().getBeneficiaire().getNir().setCle(parameters.get("beneficiaire.identite.NIRcertifie.cle"));
            if (includeDateCertificationNir) {
                try {
                    // An unparsable or missing date is logged as a warning and left unset, and the
                    // call still goes ahead.
                    XMLGregorianCalendar dateCertificationNir = DateUtils.INSTANCE.parseToXMLDate(parameters
                            .get("beneficiaire.identite.NIRcertifie.dateCertification"));
                    contexteBAM.getCouverture().getBeneficiaire().getNir().setDateCertification(dateCertificationNir);
                } catch (Exception e) {
                    LOGGER.warn("incorrect nir certification date : "
                            + parameters.get("beneficiaire.identite.NIRcertifie.dateCertification"));
                }
            }
        }
        contexteBAM.getCouverture().getBeneficiaire().setDateNai(parameters.get("beneficiaire.identite.dateNaissance.value"));
        if (StringUtils.isNotEmpty(parameters.get("beneficiaire.identite.dateNaissance.rang"))) {
            // new BigInteger throws NumberFormatException on a non-numeric rank. This exception is
            // not caught in this method.
            contexteBAM.getCouverture().getBeneficiaire().setRang(new BigInteger(parameters.get("beneficiaire.identite.dateNaissance.rang")));
        }
        // The porteur of the beneficiary is always cleared before validation and sending.
        contexteBAM.getCouverture().getBeneficiaire().setPorteur(null);

        // validate the context against its XSD; errors are only logged
        try {
            // The context schema is loaded from the classpath on first use and cached on this
            // instance.
            if (schemaBAM == null) {
                SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
                schemaBAM = schemaFactory.newSchema(getClass().getClassLoader().getResource("DMT-1.70/xsd/CTX/ROOT_ctxbam_CTXBAM_V01_02.xsd"));
            }

            JAXBContext jaxbContext = JAXBContext.newInstance(ContexteBAM.class);
            Marshaller marshaller = jaxbContext.createMarshaller();
            marshaller.setSchema(schemaBAM);
            JAXBElement<ContexteBAM> element = new JAXBElement<ContexteBAM>(new QName("urn:siram:bam:ctxbam", "ContexteBAM"), ContexteBAM.class, contexteBAM);
            // Validation failures here are logged as warnings, and the context is returned
            // unchanged either way.
            marshaller.marshal(element, new DefaultHandler());
        } catch (SAXException e) {
            LOGGER.warn(e.getMessage(), e);
        } catch (JAXBException e) {
            LOGGER.warn(e.getMessage(), e);
        }
        return contexteBAM;
    }

    /**
     * Remove blank AMO organism parameters (regime, centre, caisse).
     * 
     * @param parameters
     *            the parameters
     */
    private void removeBlankParameters(Map<String, String> parameters) {
        // isBlank is true for null, "" and whitespace-only strings, so a code such as "  " is
        // removed. Removing a key that is absent has no effect.
        if (StringUtils.isBlank(parameters.get("contratAMO.organismeAMO.codeRegime"))) {
            LOGGER.debug("remove regime");
            parameters.remove("contratAMO.organismeAMO.codeRegime");
        }
        if (StringUtils.isBlank(parameters.get("contratAMO.organismeAMO.codeCentre"))) {
            LOGGER.debug("remove centre");
            parameters.remove("contratAMO.organismeAMO.codeCentre");
        }
        if (StringUtils.isBlank(parameters.get("contratAMO.organismeAMO.codeCaisse"))) {
            LOGGER.debug("remove caisse");
            parameters.remove("contratAMO.organismeAMO.codeCaisse");
        }
    }

}
