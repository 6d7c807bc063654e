// Resource constants: R.image.wallpaper is the opaque ARGB tile colour GameScreen.fillTiles paints under frames.
package unnamed;

final class R {
	static final class image {
		static final int wallpaper = 0xFF2F1803;
	}
}
