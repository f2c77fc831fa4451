// Stand-in for MoPub's ViewBinder: the native ad row's layout; the view ids are taken and dropped, as no ad is drawn.
package com.mopub.nativeads;

public class ViewBinder {

    public final int layoutId;

    private ViewBinder(int layoutId) {
        this.layoutId = layoutId;
    }

    public static class Builder {
        private final int layoutId;

        public Builder(int layoutResourceId) {
            layoutId = layoutResourceId;
        }

        public Builder titleId(int id) {
            return this;
        }

        public Builder textId(int id) {
            return this;
        }

        public Builder callToActionId(int id) {
            return this;
        }

        public Builder mainImageId(int id) {
            return this;
        }

        public Builder iconImageId(int id) {
            return this;
        }

        public Builder privacyInformationIconImageId(int id) {
            return this;
        }

        public ViewBinder build() {
            return new ViewBinder(layoutId);
        }
    }
}
