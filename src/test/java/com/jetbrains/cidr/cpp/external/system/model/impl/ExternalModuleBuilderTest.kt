/*
 * Checks the module, resolve-configuration, language and file builders together, where invoking a
 * builder builds its object. One module gets three configurations, two of them with id "a". The
 * assertions check which of the two survives, how variants are stored, that equal language
 * configurations merge and that unset file switches stay null while empty language switches stay
 * empty.
 */
package com.jetbrains.cidr.cpp.external.system.model.impl

import com.jetbrains.cidr.lang.workspace.compiler.GCCCompilerKind
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.io.File

class ExternalModuleBuilderTest {
  @Test
  fun `builders assemble a module, keep null switches apart from empty ones and collapse equal configurations`() {
    val buildDir = File("/build")
    fun language() = ExternalLanguageConfigurationBuilder().withCompilerKind(GCCCompilerKind).withCompilerSwitches(emptyList())()
    val file = ExternalFileConfigurationBuilder(File("/src/a.cpp"))()
    val module = ExternalModuleBuilder()
      .withResolveConfiguration(ExternalResolveConfigurationBuilder("a", "A", buildDir).withVariants()
                                  .withLanguageConfiguration(language()).withLanguageConfiguration(language())
                                  .withFileConfiguration(file)())
      .withResolveConfigurations(listOf(ExternalResolveConfigurationBuilder("a", "same id", buildDir)(),
                                        ExternalResolveConfigurationBuilder("b", "B", buildDir).withVariants("debug")()))()

    // The second configuration with id "a" is dropped and the first kept, which the null variant
    // checked next confirms.
    assertEquals(listOf("a", "b"), module.resolveConfigurations.map { it.id })
    val (first, second) = module.resolveConfigurations.toList()
    // withVariants() with no names leaves the variant null, not an empty list.
    assertNull(first.variant)
    assertEquals(listOf("debug"), second.variant)
    // The two equal language() results merge into one.
    assertEquals(emptyList<String>(), first.languageConfigurations.single().compilerSwitches)
    assertNull(first.fileConfigurations.single().compilerSwitches)
    // A file configuration with empty switches is not equal to one with none set, so equality
    // keeps null apart from empty.
    assertNotEquals(file, ExternalFileConfigurationBuilder(File("/src/a.cpp")).withCompilerSwitches(emptyList())())
  }
}
