/*
 * A plain mutable holder for one certificate's details. Each setter stores its argument unchanged
 * and the matching getter returns it. Nothing is checked, parsed or derived from another field, so
 * the object holds exactly what was last set, and its fields can disagree with each other. Fields
 * that are never set stay null, false or 0.
 */
package com.teltarex.dsc.model;

import java.util.Date;

/**
 * Details of one X.509 DSC certificate, as parsed by CertificateParserService
 * and sent to the backend by ApiService.
 */
public class CertificateParseResult {

    /**
     * The class neither encodes nor checks this string; it holds whatever text
     * setCertificateBase64 was given.
     */
    private String  certificateBase64;
    private String  serialNumber;
    private String  subjectDN;
    private String  issuerDN;
    private String  commonName;
    private String  organizationName;
    private String  organizationUnit;
    private String  issuerName;
    private String  email;
    /**
     * The two validity bounds are accepted in any order. Nothing here checks that validFrom comes
     * before validTo.
     */
    private Date    validFrom;
    private Date    validTo;
    /**
     * This is a stored flag, not computed from validFrom and validTo. It keeps the value last set
     * even as time passes: set true while validTo is tomorrow, it still reads true the day after.
     */
    private boolean currentlyValid;
    private String  thumbprint;
    private String  sha256Fingerprint;
    private String  publicKeyAlgorithm;
    /**
     * The size stays 0 until set, so a size never set cannot be told apart from a size set to 0.
     */
    private int     keySize;
    private String  publicKeyBase64;
    private String  keyUsage;
    private String  dscType;
    private String  tokenModel;

    // ── Getters ─────────────────────────────────────────────────────────────

    public String  getCertificateBase64()  { return certificateBase64; }
    public String  getSerialNumber()       { return serialNumber; }
    public String  getSubjectDN()          { return subjectDN; }
    public String  getIssuerDN()           { return issuerDN; }
    public String  getCommonName()         { return commonName; }
    public String  getOrganizationName()   { return organizationName; }
    public String  getOrganizationUnit()   { return organizationUnit; }
    public String  getIssuerName()         { return issuerName; }
    public String  getEmail()              { return email; }
    /**
     * The getter returns the same Date object the setter received, not a copy. A change made to
     * that Date by any holder of the reference shows up here too.
     */
    public Date    getValidFrom()          { return validFrom; }
    public Date    getValidTo()            { return validTo; }
    public boolean isCurrentlyValid()      { return currentlyValid; }
    public String  getThumbprint()         { return thumbprint; }
    public String  getPublicKeyAlgorithm() { return publicKeyAlgorithm; }
    public int     getKeySize()            { return keySize; }
    public String  getKeyUsage()           { return keyUsage; }
    public String  getDscType()            { return dscType; }
    public String  getTokenModel()         { return tokenModel; }

    // ── Setters ─────────────────────────────────────────────────────────────

    public void setCertificateBase64(String v)  { certificateBase64 = v; }
    public void setSerialNumber(String v)       { serialNumber = v; }
    public void setSubjectDN(String v)          { subjectDN = v; }
    public void setIssuerDN(String v)           { issuerDN = v; }
    public void setCommonName(String v)         { commonName = v; }
    public void setOrganizationName(String v)   { organizationName = v; }
    public void setOrganizationUnit(String v)   { organizationUnit = v; }
    public void setIssuerName(String v)         { issuerName = v; }
    public void setEmail(String v)              { email = v; }
    public void setValidFrom(Date v)            { validFrom = v; }
    public void setValidTo(Date v)              { validTo = v; }
    public void setCurrentlyValid(boolean v)    { currentlyValid = v; }
    public void setThumbprint(String v)         { thumbprint = v; }
    public void setSha256Fingerprint(String v)  { sha256Fingerprint = v; }
    public void setPublicKeyAlgorithm(String v) { publicKeyAlgorithm = v; }
    public void setKeySize(int v)               { keySize = v; }
    public void setPublicKeyBase64(String v)    { publicKeyBase64 = v; }
    public void setKeyUsage(String v)           { keyUsage = v; }
    public void setDscType(String v)            { dscType = v; }
    public void setTokenModel(String v)         { tokenModel = v; }
}
