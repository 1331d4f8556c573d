package com.jetbrains.cidr.cpp.external.system

import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.NonNls
import org.jetbrains.annotations.PropertyKey
import java.text.MessageFormat
import java.util.ResourceBundle
import java.util.function.Supplier

@NonNls
private const val BUNDLE = "messages.CLionExternalSystemBundle"

/**
 * Messages of the external system support, with `{0}`… placeholders filled from the parameters.
 */
object CLionExternalSystemBundle {
  private val bundle by lazy { ResourceBundle.getBundle(BUNDLE) }

  @JvmStatic
  @Nls
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): String =
    MessageFormat.format(bundle.getString(key), *params)

  /**
   * Reads the message only when asked, so a pointer can be created before the bundle is needed.
   */
  @JvmStatic
  fun messagePointer(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): Supplier<String> =
    Supplier { message(key, *params) }
}
