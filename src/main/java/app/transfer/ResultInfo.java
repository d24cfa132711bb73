/*
 * Mutable record of an operation's outcome; the constructor sets only the error fields, leaving
 * status at -1, cancelled false and the rest at defaults.
 */
package app.transfer;

import android.content.Intent;

public class ResultInfo {
    public int status = -1;
    public String detail;
    public int type;
    public boolean retried;
    public Intent intent;

    public int errorCode;
    public String errorMessage;
    public boolean cancelled = false;

    public ResultInfo(int errorCode, String errorMessage){
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }
}
