// Stand-in for MoPub's ViewBinder: the view ids are taken and dropped, as no ad is drawn.
package com.mopub.nativeads;

public class ViewBinder {

    public static class Builder {
        public Builder(int layoutResourceId) {
        }

        public Builder titleId(int id) {
            return this;
        }

        public Builder textId(int id) {
            return this;
        }

        public Builder mainImageId(int id) {
            return this;
        }

        public Builder iconImageId(int id) {
            return this;
        }

        public ViewBinder build() {
            return new ViewBinder();
        }
    }
}
