/*
 * Answers whether the system config or hypervisor manager passwords are stored encrypted, by
 * reading a comma-separated key list from the global-variables DAO and checking it for a fixed
 * key. An instance comes either from Spring, which injects the DAO, or from getInstance, which
 * builds one lazily and fetches the DAO through the given config class; these are separate
 * objects. Every check rereads the stored value, so changes show on the next call.
 */
package com.pelvemex.util;

import com.pelvemex.alertmgmt.Constants;
import com.pelvemex.alertmgmt.dao.GlobalVarsDAO;
import com.pelvemex.alertmgmt.dao.impl.GlobalVarsDAOImpl;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 
 * Utility class to check if the passwords are encrypted
 * 
 */
@Component
public class DbPasswordUtil {
    private static final Logger logger = Logger.getLogger("util");

    @Autowired
    private GlobalVarsDAO globalVarsDAO;
    
    /**
     * Set only by getInstance; a Spring-created bean is never stored here.
     */
    private static DbPasswordUtil instance;

    protected DbPasswordUtil() {
        
    }
    
    /**
     * Synchronized so that only one instance is ever built; once it exists, the config class
     * passed on later calls is ignored.
     */
    public static synchronized DbPasswordUtil getInstance(@SuppressWarnings("rawtypes") Class applicationConfigClass) {
        if (instance == null) {
            instance = new DbPasswordUtil();
            instance.globalVarsDAO = GlobalVarsDAOImpl.getInstance(applicationConfigClass);
        }
        return instance;
    }
    
    /**
     * Is system config password encrypted
     * 
     * @return true/false
     */
	public boolean isSysConfigEncrypted() {
        boolean isSysConfigEncrypted = false;
        Set<String> encryptedPasswordsKeySet = readEncryptedPasswordKeys();

        if (encryptedPasswordsKeySet.contains(Constants.SYS_CONFIG_ENCRYPTED_KEY)) {
            isSysConfigEncrypted = true;
        }
        return isSysConfigEncrypted;

    }
	
	/**
     * Are hypervisor manager config passwords encrypted
     * 
     * @return true/false
     */
    public boolean isHypervisorPasswordsEncrypted() {
        boolean isHypervisorManagerConfigEncrypted = false;
        Set<String> encryptedPasswordsKeySet = readEncryptedPasswordKeys();

        if (encryptedPasswordsKeySet.contains(Constants.HYPERVISOR_MANAGER_CONFIG_ENCRYPTED_PASSWORDS)) {
            isHypervisorManagerConfigEncrypted = true;
        }
        return isHypervisorManagerConfigEncrypted;
    }
    
    /**
     * Returns an empty set, never null, when the value is missing or any exception is thrown, so
     * both checks then answer false.
     */
    private Set<String> readEncryptedPasswordKeys() {
    	Set<String> encryptedPasswordsKeySet = new HashSet<String>();
        try {
            String encryptedPasswordKeys = globalVarsDAO.getValue(Constants.PASSWORDS_ENCRYPTED);
            if (encryptedPasswordKeys != null) {
            	encryptedPasswordsKeySet = PelvemexStringUtils.createTrimmedSet(encryptedPasswordKeys, ",");
            }
        } catch (Exception e) {
            logger.error("Unable to read encrypted password keys from database", e);
        }
        return encryptedPasswordsKeySet;
    }
}
