package tech.evronor.nif.web.captcha;

public interface CodeCache {

    /**
     * 缓存验证码
     * @param key 键
     * @param value 验证码
     */
    void set(String key, String value);

    /**
     * 获取验证码
     * @param key 键
     * @return 验证码
     */
    String get(String key);

    /**
     * 删除验证码(默认不实现,由子类按需覆写)
     * @param key 键
     */
    default void remove(String key) {
    }

    /**
     * 校验并消费验证码: key 存在且 value 匹配时删除并返回 true,防止一码多用
     * @param key 键
     * @param value 待校验的验证码
     * @return 是否校验通过
     */
    default boolean consume(String key, String value) {
        if (key == null || value == null) {
            return false;
        }
        String cached = this.get(key);
        // The submitted value is the receiver, so a missing entry (null) fails the match. The
        // comparison is exact and case-sensitive.
        if (!value.equals(cached)) {
            return false;
        }
        // Removal happens only after a match, so a wrong guess leaves the stored code in place.
        this.remove(key);
        return true;
    }

}
