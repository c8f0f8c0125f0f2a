package com.sm.zmkhdc.bean;

public class TokenBean {

    private int code;
    private String msg;
    private Data data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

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
