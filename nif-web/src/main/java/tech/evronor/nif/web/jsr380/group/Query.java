package tech.evronor.nif.web.jsr380.group;

/**
 * 条件查询校验组标识
 * <p>
 * 使用示例:
 * <pre>
 * {@code
 * @PayloadSize(groups = Query.class, base = 64)
 * public class UserQueryDto {
 *     private Integer page;
 * }
 * }
 * </pre>
 */
public interface Query {
}
