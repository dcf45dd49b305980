package tech.evronor.nif.web.response;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 统一响应体
 *
 * @param <T> 数据类型
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Result<T> {

    /**
     * 成功状态码
     */
    public static final int SUCCESS = 0;

    /**
     * 失败状态码
     */
    public static final int FAIL = 1;

    /**
     * 状态码，0 表示成功
     */
    private int code;

    /**
     * 提示信息
     */
    private String message;

    /**
     * 业务数据
     */
    private T data;

    /**
     * 成功响应
     *
     * @param data 业务数据
     * @param <T>  数据类型
     * @return 响应体
     */
    public static <T> Result<T> success(T data) {
        return new Result<>(SUCCESS, "success", data);
    }

    /**
     * 失败响应
     *
     * @param message 提示信息
     * @param <T>     数据类型
     * @return 响应体
     */
    public static <T> Result<T> fail(String message) {
        return new Result<>(FAIL, message, null);
    }
}
