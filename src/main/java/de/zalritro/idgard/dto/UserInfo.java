/*
 * Wraps the user's data in a nested payload object; nick can be set and read, while userType can
 * only be read.
 */
package de.zalritro.idgard.dto;

public class UserInfo {

    private PayloadBean payload;

    public PayloadBean getPayload() {
        return payload;
    }

    public void setPayload(PayloadBean payload) {
        this.payload = payload;
    }

    /**
     * A static nested class, so it can be created without an outer UserInfo.
     */
    public static class PayloadBean {

        private String nick;
        private String userType;

        public String getNick() {
            return nick;
        }

        public void setNick(String nick) {
            this.nick = nick;
        }

        public String getUserType() {
            return userType;
        }
    }
}
