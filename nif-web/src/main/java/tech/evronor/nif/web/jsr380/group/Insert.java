package tech.evronor.nif.web.jsr380.group;

/**
 * 新增校验组标识
 * <p>
 * 新增接口常见场景:需要校验必填字段、排除修改时才需要的字段。
 * 使用示例:
 * <pre>
 * {@code
 * public class UserDto {
 *     @NotBlank(groups = Insert.class, message = "用户名不能为空")
 *     private String username;
 * }
 *
 * // 接口定义
 * @PostMapping("/add")
 * public Result add(@Validated(Insert.class) @RequestBody UserDto dto) {
 *     // 处理新增逻辑
 * }
 * }
 * </pre>
 */
public interface Insert {
}
