package com.sm.zmkhdc.bean;

/** A login answer: code and msg as in CodeBean, with the token and phone in data. */
public class TokenBean extends CodeBean {

    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private String vid;
        private String phone;

        public String getVid() {
            return vid;
        }

        public String getPhone() {
            return phone;
        }
    }
}
