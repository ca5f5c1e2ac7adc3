/*
 * Plain holder for one SSID list row: network name, security, password, signal, status text, row
 * height and text size, each with a setter. Every field except textSize also has a getter.
 * SsidAdapter reads only the SSID, the status and the row height.
 */
package eu.dradelio.mfp1.ui.components;

public class SsidItem {
    private String ssid;
    private int security;
    private String password = ""; // none stored: a row from the phone's scan
    private int rowHeight;
    private float textSize;
    private int signal;
    private String status;

    public String getSsid() {
        return ssid;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public void setSignal(int i) {
        this.signal = i;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public int getSignal() {
        return signal;
    }


    public void setRowHeight(int rowHeight) {
        this.rowHeight = rowHeight;
    }

    public void setStatus(String value) {
        this.status = value;
    }
    public String getStatus() {
        return this.status;
    }

    public void setSecurity(int security) {
        this.security = security;
    }

    public int getSecurity() {
        return security;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

    public int getRowHeight() {
        return rowHeight;
    }
}
