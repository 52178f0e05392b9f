/** Real image decoding for every test here (one sandbox, so the native auth library loads once). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package com.miverel.app;

import org.robolectric.annotation.GraphicsMode;
