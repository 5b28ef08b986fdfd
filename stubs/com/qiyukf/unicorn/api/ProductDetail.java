// Stand-in for the Qiyu customer service SDK (outside code, not served by any registry): the card
// shown to the service staff.
package com.qiyukf.unicorn.api;

public class ProductDetail {

    public String title;
    public String desc;
    public String note;

    public static class Builder {

        private final ProductDetail mDetail = new ProductDetail();

        public Builder setTitle(String title) {
            mDetail.title = title;
            return this;
        }

        public Builder setDesc(String desc) {
            mDetail.desc = desc;
            return this;
        }

        public Builder setNote(String note) {
            mDetail.note = note;
            return this;
        }

        public ProductDetail build() {
            return mDetail;
        }
    }
}
