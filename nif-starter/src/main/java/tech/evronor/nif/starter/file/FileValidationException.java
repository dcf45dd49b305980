package tech.evronor.nif.starter.file;

/**
 * 文件校验异常
 * 当文件校验失败时抛出，携带详细的错误信息
 *
 * <p>调用示例：</p>
 * <pre>{@code
 * FileValidationResult result = validator.validateDetailed(file);
 * if (!result.isPassed()) {
 *     throw new FileValidationException(result.getError(), result.getDetail());
 * }
 * }</pre>
 *
 * @see FileValidationError
 */
public class FileValidationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /** 错误类型 */
    private final FileValidationError error;

    /**
     * 构造一个基础校验异常
     *
     * @param error 错误类型枚举
     */
    public FileValidationException(FileValidationError error) {
        super(error.getMessage());
        this.error = error;
    }

    /**
     * 构造一个带详细描述的校验异常
     *
     * @param error  错误类型枚举
     * @param detail 错误详情描述（如具体大小、扩展名等）
     */
    public FileValidationException(FileValidationError error, String detail) {
        super(error.getMessage() + ": " + detail);
        this.error = error;
    }

    /**
     * 获取错误类型
     */
    public FileValidationError getError() {
        return error;
    }

    /**
     * 获取错误码
     */
    public String getErrorCode() {
        return error.getCode();
    }
}
