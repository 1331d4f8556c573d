package com.jetbrains.cidr.cpp.external.system.model.impl

import com.jetbrains.cidr.cpp.external.system.model.ExternalLanguageConfiguration
import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind
import java.io.File

/**
 * Equality over all four fields lets the LinkedHashSet in ExternalResolveConfigurationBuilder drop
 * repeats. Null and empty switches compare unequal.
 */
internal data class ExternalLanguageConfigurationImpl(override val languageKind: OCLanguageKind,
                                                      override val compilerKind: OCCompilerKind?,
                                                      override val compilerExecutable: File?,
                                                      override val compilerSwitches: List<String>?) : ExternalLanguageConfiguration
