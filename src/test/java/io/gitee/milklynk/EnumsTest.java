/*
 * Checks that Model and Role lookups match names in any letter case and throw
 * IllegalArgumentException for a name they don't know.
 */
package io.gitee.milklynk;

import io.gitee.milklynk.vo.enums.Model;
import io.gitee.milklynk.vo.enums.Role;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class EnumsTest {

    @Test
    void lookupIgnoresCaseAndRejectsUnknownNames() {
        // The lookup uses the API model name, deepseek-reasoner, not the constant's name.
        assertEquals(Model.DeepSeek_R1, Model.fromModelName("DeepSeek-Reasoner"));
        assertEquals(Role.ASSISTANT, Role.fromRoleType("Assistant"));
        assertThrows(IllegalArgumentException.class, () -> Model.fromModelName("gpt"));
        assertThrows(IllegalArgumentException.class, () -> Role.fromRoleType("tool"));
    }
}
