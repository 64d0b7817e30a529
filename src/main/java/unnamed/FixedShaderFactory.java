/*
 * Gives ShapeDrawable one prebuilt ComposeShader and returns it on every resize, ignoring width
 * and height, so the shader is never rebuilt for new bounds.
 */
package unnamed;

import android.graphics.ComposeShader;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;

public final class FixedShaderFactory extends ShapeDrawable.ShaderFactory
{
	private final ComposeShader shader;

	public FixedShaderFactory(ComposeShader theShader)
	{
		shader = theShader;
	}

	@Override
	public Shader resize(int width, int height)
	{
		return shader;
	}
}
