/*
 * Holds the appliance-wide email settings read from system_config, built whole through the
 * constructor. Only the To list has a setter, so the recipients can be replaced while the server,
 * port, security and login settings stay as they were read.
 */
package com.pelvemex.alertmgmt.mail;

/**
 * The appliance's default email settings, as stored in the system_config table.
 */
public class DefaultEmailConfig {
    private String toAddresses;
    private String fromAddress;
    private String smtpHost;
    private boolean ssl;
    private boolean tls;
    /**
     * Both ports are stored. The class does not choose between smtpPort and smtpSslPort; the ssl
     * and tls flags are only kept for the sender to use.
     */
    private int smtpPort;
    private int smtpSslPort;
    private boolean useAuthentication;
    private String username;
    /**
     * Kept exactly as given; this class neither encrypts nor decrypts it.
     */
    private String password;
    /**
     * AlertServiceTest stores it under alerts.email.smtp.emailNoticeLevel as 1. At that level a
     * listed notice is emailed and an unlisted one is only marked processed.
     */
    private int emailNoticeLevel;

    public DefaultEmailConfig(String toAddresses, String fromAddress, String smtpHost, boolean ssl, boolean tls,
            int smtpPort, int smtpSslPort, boolean useAuthentication, String username, String password,
            int emailNoticeLevel) {
        this.toAddresses = toAddresses;
        this.fromAddress = fromAddress;
        this.smtpHost = smtpHost;
        this.ssl = ssl;
        this.tls = tls;
        this.smtpPort = smtpPort;
        this.smtpSslPort = smtpSslPort;
        this.useAuthentication = useAuthentication;
        this.username = username;
        this.password = password;
        this.emailNoticeLevel = emailNoticeLevel;
    }

    /**
     * Comma-separated addresses.
     */
    public String getToAddresses() {
        return toAddresses;
    }

    public void setToAddresses(String toAddresses) {
        this.toAddresses = toAddresses;
    }

    public String getFromAddress() {
        return fromAddress;
    }

    public String getSmtpHost() {
        return smtpHost;
    }

    public boolean isSsl() {
        return ssl;
    }

    public boolean isTls() {
        return tls;
    }

    public int getSmtpPort() {
        return smtpPort;
    }

    public int getSmtpSslPort() {
        return smtpSslPort;
    }

    public boolean isUseAuthentication() {
        return useAuthentication;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    /**
     * 0 emails no notices, 1 only those in the notice email white list, 2 all of them.
     */
    public int getEmailNoticeLevel() {
        return emailNoticeLevel;
    }
}
