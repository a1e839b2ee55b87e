package com.ht.htloginsdk.bean;

/**
 * The passport's answer: code 0 on success, with the user's uid and token and the email bound to
 * the account, if any.
 */
public class LoginBean {
    private int code;
    private String message;
    private DataBean data;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private String uid;
        private String token;
        private BindBean bind;

        public String getUid() {
            return uid;
        }

        public String getToken() {
            return token;
        }

        public BindBean getBind() {
            return bind;
        }
    }

    public static class BindBean {
        private EmailBean email;

        public EmailBean getEmail() {
            return email;
        }
    }

    public static class EmailBean {
        private String auth_id;

        public String getAuth_id() {
            return auth_id;
        }
    }
}
