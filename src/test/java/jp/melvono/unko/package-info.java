/** The app draws its screens itself, so its tests draw real pixels. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package jp.melvono.unko;

import org.robolectric.annotation.GraphicsMode;
