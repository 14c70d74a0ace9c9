package com.geetest.captcha;

import java.util.Map;

/**
 * Stand-in for the Geetest captcha SDK (stubs/; not served, its challenge comes from Geetest's
 * servers): how the captcha is shown.
 */
public class GTCaptcha4Config {
    /**
     * Of these fields the client reads only canceledOnTouchOutside; params, debug, language and
     * timeOut change nothing here, while the Geetest SDK applies them to the captcha it loads.
     */
    final Map<String, Object> params;
    final boolean debug;
    final String language;
    final int timeOut;
    final boolean canceledOnTouchOutside;

    private GTCaptcha4Config(Builder builder) {
        params = builder.params;
        debug = builder.debug;
        language = builder.language;
        timeOut = builder.timeOut;
        canceledOnTouchOutside = builder.canceledOnTouchOutside;
    }

    public static final class Builder {
        private Map<String, Object> params;
        private boolean debug;
        private String language;
        private int timeOut;
        private boolean canceledOnTouchOutside;

        public Builder setParams(Map<String, Object> params) {
            this.params = params;
            return this;
        }

        public Builder setDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public Builder setLanguage(String language) {
            this.language = language;
            return this;
        }

        public Builder setTimeOut(int timeOut) {
            this.timeOut = timeOut;
            return this;
        }

        public Builder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
            this.canceledOnTouchOutside = canceledOnTouchOutside;
            return this;
        }

        public GTCaptcha4Config build() {
            return new GTCaptcha4Config(this);
        }
    }
}
