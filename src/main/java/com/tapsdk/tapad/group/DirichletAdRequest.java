/*
 * Immutable description of one ad request, made by its Builder: the ad space id, the reward's name
 * and amount, and the user id.
 */
package com.tapsdk.tapad.group;

/**
 * 一次广告请求：广告位与激励信息。
 */
public final class DirichletAdRequest {

    public final long spaceId;
    public final String rewardName;
    public final int rewardAmount;
    public final String userId;

    private DirichletAdRequest(Builder builder) {
        this.spaceId = builder.spaceId;
        this.rewardName = builder.rewardName;
        this.rewardAmount = builder.rewardAmount;
        this.userId = builder.userId;
    }

    /**
     * Nothing is checked and unset fields stay 0 or null, so a request built without withSpaceId
     * carries space id 0 and one without withRewardAmount carries amount 0.
     */
    public static final class Builder {
        private long spaceId;
        private String rewardName;
        private int rewardAmount;
        private String userId;

        public Builder withSpaceId(long spaceId) {
            this.spaceId = spaceId;
            return this;
        }

        public Builder withRewardName(String rewardName) {
            this.rewardName = rewardName;
            return this;
        }

        public Builder withRewardAmount(int rewardAmount) {
            this.rewardAmount = rewardAmount;
            return this;
        }

        public Builder withUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public DirichletAdRequest build() {
            return new DirichletAdRequest(this);
        }
    }
}
