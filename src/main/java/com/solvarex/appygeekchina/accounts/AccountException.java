/*
 * Checked exception carrying an integer account status alongside its message;
 * getDefaultErrorMessage turns a status into a fixed label, naming codes 0 to 7 and spelling any
 * other code as UNKNOWN_ERROR_ followed by the number.
 */
package com.solvarex.appygeekchina.accounts;

public class AccountException extends Exception {

    private int m_status;

    public AccountException(int status, String errorMessage) {
        super(errorMessage);
        m_status = status;
    }

    public int getStatus() {
        return m_status;
    }

    public static String getDefaultErrorMessage(int status) {
        String errorMessage;
        switch (status) {
        case 0:  errorMessage = "NO_STATUS";              break;
        case 1:  errorMessage = "NO_ACCOUNT";             break;
        case 2:  errorMessage = "CREATION_FAIL";          break;
        case 3:  errorMessage = "CREATION_OK";            break;
        case 4:  errorMessage = "LOGIN_FAIL";             break;
        case 5:  errorMessage = "LOGIN_OK";               break;
        case 6:  errorMessage = "WRONG_PASSWORD";         break;
        case 7:  errorMessage = "WAIT_FOR_CONFIRMATION";  break;
        // For example, status 12 gives "UNKNOWN_ERROR_12"; negative codes also land here.
        default: errorMessage = "UNKNOWN_ERROR_" + status; break;
        }
        return errorMessage;
    }

}
