/*
 * Lists each failure kind the validator can report. Each constant carries a stable string code, a
 * message that FileValidationException uses as the start of its text, and an HTTP status; every
 * constant here maps to 400 Bad Request. PATH_TRAVERSAL is used both for rejected filenames and
 * for stored files found outside the allowed base directory.
 */
package tech.evronor.nif.starter.file;

import lombok.Getter;

import org.springframework.http.HttpStatus;

/**
 * 文件校验错误类型枚举
 * 定义文件上传安全校验过程中可能出现的错误类型
 *
 * <p>每种错误包含：</p>
 * <ul>
 *   <li>错误码</li>
 *   <li>错误消息：错误描述</li>
 *   <li>HTTP 状态码：对应的 HTTP 响应状态</li>
 * </ul>
 */
@Getter
public enum FileValidationError {

    // ─── 文件大小校验错误 ─────────────────────────────────────────

    /** 文件为空（大小为0） */
    EMPTY_FILE("FILE_EMPTY", "上传文件为空", HttpStatus.BAD_REQUEST),

    /** 文件大小超出最大限制 */
    SIZE_EXCEEDED("FILE_SIZE_EXCEEDED", "文件大小超出允许上限", HttpStatus.BAD_REQUEST),

    /** 文件大小低于最小限制 */
    SIZE_TOO_SMALL("FILE_SIZE_TOO_SMALL", "文件大小低于允许下限", HttpStatus.BAD_REQUEST),

    // ─── 文件扩展名校验错误 ───────────────────────────────────────

    /** 命中黑名单扩展名（禁止上传） */
    EXT_BLOCKED("FILE_EXT_BLOCKED", "文件扩展名被禁止", HttpStatus.BAD_REQUEST),

    /** 不在白名单扩展名范围内 */
    EXT_NOT_ALLOWED("FILE_EXT_NOT_ALLOWED", "文件扩展名不被允许", HttpStatus.BAD_REQUEST),

    // ─── MIME 类型校验错误 ───────────────────────────────────────

    /** 检测到的 MIME 类型不被允许 */
    MIME_MISMATCH("FILE_MIME_MISMATCH", "文件内容类型不被允许", HttpStatus.BAD_REQUEST),

    /** 扩展名与实际内容类型不一致 */
    EXT_MIME_INCONSISTENT("FILE_EXT_MIME_INCONSISTENT", "文件扩展名与内容类型不一致", HttpStatus.BAD_REQUEST),

    // ─── 文件名安全校验错误 ───────────────────────────────────────

    /** 文件名为空 */
    FILENAME_EMPTY("FILE_NAME_EMPTY", "文件名为空", HttpStatus.BAD_REQUEST),

    /** 文件名过长 */
    FILENAME_TOO_LONG("FILE_NAME_TOO_LONG", "文件名超出长度限制", HttpStatus.BAD_REQUEST),

    /** 文件名包含 XSS 攻击字符 */
    FILENAME_XSS("FILE_NAME_XSS", "文件名包含不安全字符", HttpStatus.BAD_REQUEST),

    // ─── 路径安全校验错误 ───────────────────────────────────────

    /** 检测到路径穿越攻击 */
    PATH_TRAVERSAL("FILE_PATH_TRAVERSAL", "文件名包含路径穿越", HttpStatus.BAD_REQUEST);

    /** 错误码 */
    private final String code;

    /** 错误消息 */
    private final String message;

    /** HTTP 状态码 */
    private final HttpStatus httpStatus;

    FileValidationError(String code, String message, HttpStatus httpStatus) {
        this.code = code;
        this.message = message;
        this.httpStatus = httpStatus;
    }
}
