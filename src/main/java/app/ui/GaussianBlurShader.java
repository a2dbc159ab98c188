/*
 * Builds GLSL fragment shaders for a two-pass separable Gaussian blur and links each one with a
 * shared vertex shader into a horizontal and a vertical program. The constructor picks one row of
 * the weight and offset tables by blurRadius. It generates shader source with the texel offsets
 * already divided by the texture size. It then stores the program handles and their u_Image,
 * a_Position and a_TextureCoordinates locations in the public arrays at that same index. Only that
 * index is filled; the other slots stay 0. The GLES20 calls here need a current GL context on the
 * calling thread.
 */
package app.ui;

import android.opengl.GLES20;

import com.gardafen.members.sdk.utils.ShaderUtils;

import java.util.Locale;

public final class GaussianBlurShader {
	// Kernel weights per blur radius; the offsets below sample between texels (linear sampling)
	private final double[][] weights = new double[][]{new double[]{0.29411765933036804D, 0.3529411852359772D}, new double[]{0.227027028799057D, 0.31621623039245605D, 0.07027027010917664D}, new double[]{0.20064856112003326D, 0.3032022714614868D, 0.09647344797849655D}, new double[]{0.17665225267410278D, 0.28103768825531006D, 0.11117973923683167D, 0.01945645548403263D}, new double[]{0.16225287318229675D, 0.2674497961997986D, 0.12258115410804749D, 0.028842624276876450D}, new double[]{0.14958243072032928D, 0.25304362177848816D, 0.1290026307106018D, 0.0373428650200367D, 0.005819667596369982D}};
	private final double[][] offsets = new double[][]{new double[]{0.0D, 1.3333333730697632D}, new double[]{0.0D, 1.384615421295166D, 3.230769157409668D}, new double[]{0.0D, 1.4117647409439087D, 3.2941176891326904D}, new double[]{0.0D, 1.4285714626312256D, 3.3333332538604736D, 5.238095283508301D}, new double[]{0.0D, 1.440000057220459D, 3.359999895095825D, 5.28000020980835D}, new double[]{0.0D, 1.4482758045196533D, 3.379310369491577D, 5.310344696044922D, 7.241379261016846D}};
	/**
	 * Each per-program array has one slot per table row, indexed by blurRadius, so callers must
	 * read them with the same radius that was passed to the constructor.
	 */
	public int[] horizontalProgram = new int[this.weights.length];
	public int[] verticalProgram = new int[this.weights.length];
	public int[] horizontalImageLocation = new int[this.weights.length];
	public int[] horizontalPositionLocation = new int[this.weights.length];
	public int[] horizontalTexCoordLocation = new int[this.weights.length];
	public int[] verticalImageLocation = new int[this.weights.length];
	public int[] verticalPositionLocation = new int[this.weights.length];
	public int[] verticalTexCoordLocation = new int[this.weights.length];
	/**
	 * Texture size in pixels; the offsets are divided by it to turn texel distances into UV units.
	 */
	private int width;
	private int height;

	/**
	 * blurRadius must be 0 to 5, one per table row, or the array lookups throw
	 * ArrayIndexOutOfBoundsException. width and height are set before createPrograms because the
	 * source generators read them.
	 */
	public GaussianBlurShader(int vertexShader, int width, int height, int blurRadius) {
		this.width = width;
		this.height = height;
		this.createPrograms(vertexShader, blurRadius);
	}

	private void createPrograms(int vertexShader, int blurRadius) {
		// Both passes use the same row, so they blur by the same amount along their own axis.
		int horizontalShader = ShaderUtils.compileFragmentShader(this.horizontalShaderSource(this.weights[blurRadius], this.offsets[blurRadius]));
		this.horizontalProgram[blurRadius] = ShaderUtils.linkProgram(vertexShader, horizontalShader);
		// A name that the linked program does not use gives -1 from these lookups.
		this.horizontalImageLocation[blurRadius] = GLES20.glGetUniformLocation(this.horizontalProgram[blurRadius], "u_Image");
		this.horizontalPositionLocation[blurRadius] = GLES20.glGetAttribLocation(this.horizontalProgram[blurRadius], "a_Position");
		this.horizontalTexCoordLocation[blurRadius] = GLES20.glGetAttribLocation(this.horizontalProgram[blurRadius], "a_TextureCoordinates");
		int verticalShader = ShaderUtils.compileFragmentShader(this.verticalShaderSource(this.weights[blurRadius], this.offsets[blurRadius]));
		this.verticalProgram[blurRadius] = ShaderUtils.linkProgram(vertexShader, verticalShader);
		this.verticalImageLocation[blurRadius] = GLES20.glGetUniformLocation(this.verticalProgram[blurRadius], "u_Image");
		this.verticalPositionLocation[blurRadius] = GLES20.glGetAttribLocation(this.verticalProgram[blurRadius], "a_Position");
		this.verticalTexCoordLocation[blurRadius] = GLES20.glGetAttribLocation(this.verticalProgram[blurRadius], "a_TextureCoordinates");
	}

	/**
	 * Locale.US forces a dot as the decimal separator, which GLSL requires; a comma locale would
	 * break shader compilation. Sixteen fractional digits keep the table values' precision in the
	 * source.
	 */
	private String formatFloat(double d) {
		return String.format(Locale.US, "%.16f", new Object[]{Double.valueOf(d)});
	}

	private String horizontalShaderSource(double[] weights, double[] offsets) {
		// The centre texel is read once with weights[0]; every later weight is applied twice, once
		// on each side.
		String shader = "precision highp float;\n\nuniform sampler2D u_Image;\nvarying vec2 v_UV;\n\nvoid main()\n{\n    vec4 color = texture2D(u_Image, v_UV) * " + this.formatFloat(weights[0]) + ";\n";

		// Starts at 1 because index 0 is the centre sample: row 0 (two entries) yields three
		// texture reads, and row 5 (five entries) yields nine.
		for (byte i = 1; i < weights.length; ++i) {
			// Example: offset 1.3333333730697632 with width 400 becomes about 0.0033333 in UV
			// units.
			double offset = offsets[i] / (double) width;
			shader = shader + "\n    color += texture2D(u_Image, v_UV + vec2(" + this.formatFloat(offset) + ", 0.0)) * " + this.formatFloat(weights[i]) + ";\n    color += texture2D(u_Image, v_UV - vec2(" + this.formatFloat(offset) + ", 0.0)) * " + this.formatFloat(weights[i]) + ";\n";
		}

		// Alpha is forced to 1.0, so any transparency in the input is dropped by the pass.
		shader = shader + "\n    gl_FragColor = vec4(color.rgb, 1.0);\n}";
		return shader;
	}

	private String verticalShaderSource(double[] weights, double[] offsets) {
		String shader = "precision highp float;\n\nuniform sampler2D u_Image;\nvarying vec2 v_UV;\nvoid main()\n{\n    vec4 color = texture2D(u_Image, v_UV) * " + this.formatFloat(weights[0]) + ";\n";

		for (byte i = 1; i < weights.length; ++i) {
			// Same as the horizontal pass but along y, dividing by height; for example,
			// 3.230769157409668 over a height of 800 gives about 0.0040385.
			double offset = offsets[i] / (double) height;
			shader = shader + "    color += texture2D(u_Image, v_UV + vec2(0.0, " + this.formatFloat(offset) + ")) * " + this.formatFloat(weights[i]) + ";\n    color += texture2D(u_Image, v_UV - vec2(0.0, " + this.formatFloat(offset) + ")) * " + this.formatFloat(weights[i]) + ";\n";
		}

		shader = shader + "\n    gl_FragColor = vec4(color.rgb, 1.0);\n}";
		return shader;
	}
}
