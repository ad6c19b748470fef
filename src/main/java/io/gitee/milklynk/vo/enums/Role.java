/*
 * Lists message author roles by the type string the API uses; fromRoleType and toString share that
 * string, so a parsed role prints back unchanged.
 */
package io.gitee.milklynk.vo.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum Role {
    SYSTEM("system", "系统"),
    USER("user", "用户"),
    ASSISTANT("assistant", "助理"),
    ;

    private final String type;
    private final String description;


    /**
     * Case-insensitive, so "User" gives USER; null or unknown input throws
     * IllegalArgumentException.
     */
    public static Role fromRoleType(String roleType) {
        for (Role role : values()) {
            if (role.type.equalsIgnoreCase(roleType)) {
                return role;
            }
        }
        throw new IllegalArgumentException("未知角色类型: " + roleType);
    }

    @Override
    public String toString() {
        return type;
    }
}
