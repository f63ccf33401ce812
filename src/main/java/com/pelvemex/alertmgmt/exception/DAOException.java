/*
 * Carries only a cause, so by the Throwable constructor its message is the cause's toString.
 */
package com.pelvemex.alertmgmt.exception;

/**
 * Unchecked, so DAO callers may let it pass without a throws clause. It wraps the cause of a
 * failed database call.
 */
public class DAOException extends RuntimeException {

    public DAOException(Throwable cause) {
        super(cause);
    }
}
