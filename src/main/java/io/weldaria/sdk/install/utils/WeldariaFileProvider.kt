/*
 * A FileProvider subclass that adds no behaviour of its own.
 */
package io.weldaria.sdk.install.utils

import androidx.core.content.FileProvider

class WeldariaFileProvider : FileProvider()
