package tech.evronor.nif.web.jsr380.group;

/**
 * 删除校验组标识
 * <p>
 * 删除接口常见场景:仅需 id 字段非空校验,无需其他业务字段校验。
 * 使用示例:
 * <pre>
 * {@code
 * public class DeleteDto {
 *     @NotNull(groups = Delete.class, message = "id不能为空")
 *     private Long id;
 * }
 *
 * // 接口定义
 * @PostMapping("/delete")
 * public Result delete(@Validated(Delete.class) @RequestBody DeleteDto dto) {
 *     // 处理删除逻辑
 * }
 * }
 * </pre>
 */
public interface Delete {
}
