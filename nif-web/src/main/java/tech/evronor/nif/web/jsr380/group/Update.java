package tech.evronor.nif.web.jsr380.group;

/**
 * 更新校验组标识
 * <p>
 * 更新接口与新增接口不同的场景:更新时 id 必须非空(区别于新增时 id 为空)。
 */
public interface Update {
}
