// Stand-in for the attribution service's SDK (com.adjust.sdk): the answer to a tracked session.
package com.adjust.sdk;

public class AdjustSessionSuccess {
    public String message;
    public String timestamp;
    public String adid;
}
