package tech.evronor.nif.starter.file;

import lombok.Getter;

/**
 * 文件校验结果封装类
 * 用于返回文件校验的详细结果
 *
 * <p>设计为不可变对象，格式为：</p>
 * <ul>
 *   <li>校验通过：{@code FileValidationResult.passed()}</li>
 *   <li>校验失败：{@code FileValidationResult.failed(error, detail)}</li>
 * </ul>
 *
 * <p>使用示例：</p>
 * <pre>{@code
 * FileValidationResult result = validator.validateDetailed(file);
 * if (!result.isPassed()) {
 *     log.warn("文件校验失败: {}", result.getError());
 *     throw new FileValidationException(result.getError(), result.getDetail());
 * }
 * }</pre>
 *
 * @see FileValidationError
 */
@Getter
public class FileValidationResult {

    /** 校验是否通过 */
    private final boolean passed;

    /** 错误类型（校验失败时非 null） */
    private final FileValidationError error;

    /**
     * 错误详情描述
     * <p>可用于日志记录或返回客户端，提供具体错误原因</p>
     */
    private final String detail;

    /**
     * 私有构造函数，强制使用静态工厂方法
     *
     * @param passed  校验结果是否通过
     * @param error   错误类型
     * @param detail  错误详情
     */
    private FileValidationResult(boolean passed, FileValidationError error, String detail) {
        this.passed = passed;
        this.error = error;
        this.detail = detail;
    }

    // ─── 静态工厂方法 ─────────────────────────────────────────────

    /**
     * 创建校验通过的结果
     *
     * @return 校验通过的 FileValidationResult
     */
    public static FileValidationResult passed() {
        return new FileValidationResult(true, null, null);
    }

    /**
     * 创建校验失败的结果
     *
     * @param error  错误类型
     * @param detail 错误详情描述
     * @return 校验失败的 FileValidationResult
     */
    public static FileValidationResult failed(FileValidationError error, String detail) {
        return new FileValidationResult(false, error, detail);
    }

    // ─── 判断方法 ─────────────────────────────────────────────

    /**
     * 判断校验是否通过
     *
     * @return true 如果校验通过
     */
    public boolean isPassed() {
        return passed;
    }
}
