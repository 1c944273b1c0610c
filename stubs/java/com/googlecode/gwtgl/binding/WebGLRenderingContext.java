package com.googlecode.gwtgl.binding;

import com.google.gwt.canvas.dom.client.Context;
import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.dom.client.Element;
import com.google.gwt.typedarrays.shared.Float32Array;

/**
 * Stand-in for the GwtGL binding: the browser's WebGL 1 context, with the methods and constants
 * this viewer calls. It is a canvas Context, as Canvas.getContext returns it.
 */
public class WebGLRenderingContext extends JavaScriptObject implements Context
{
	public static final int COLOR_BUFFER_BIT = 0x4000, TRIANGLE_STRIP = 5, SRC_ALPHA = 0x302, ONE_MINUS_SRC_ALPHA = 0x303;
	public static final int BLEND = 0xBE2, TEXTURE_2D = 0xDE1, UNSIGNED_BYTE = 0x1401, FLOAT = 0x1406, RGBA = 0x1908;
	public static final int LINEAR = 0x2601, TEXTURE_MAG_FILTER = 0x2800, TEXTURE_MIN_FILTER = 0x2801;
	public static final int TEXTURE_WRAP_S = 0x2802, TEXTURE_WRAP_T = 0x2803, CLAMP_TO_EDGE = 0x812F;
	public static final int ARRAY_BUFFER = 0x8892, DYNAMIC_DRAW = 0x88E8, FRAGMENT_SHADER = 0x8B30, VERTEX_SHADER = 0x8B31;
	public static final int COMPILE_STATUS = 0x8B81, LINK_STATUS = 0x8B82, UNPACK_COLORSPACE_CONVERSION_WEBGL = 0x9243;

	protected WebGLRenderingContext()
	{
	}

	public final native WebGLShader createShader(int type) /*-{ return this.createShader(type); }-*/;
	public final native void shaderSource(WebGLShader s, String src) /*-{ this.shaderSource(s, src); }-*/;
	public final native void compileShader(WebGLShader s) /*-{ this.compileShader(s); }-*/;
	public final native boolean getShaderParameterb(WebGLShader s, int p) /*-{ return !!this.getShaderParameter(s, p); }-*/;
	public final native String getShaderInfoLog(WebGLShader s) /*-{ return this.getShaderInfoLog(s); }-*/;
	public final native WebGLProgram createProgram() /*-{ return this.createProgram(); }-*/;
	public final native void attachShader(WebGLProgram p, WebGLShader s) /*-{ this.attachShader(p, s); }-*/;
	public final native void linkProgram(WebGLProgram p) /*-{ this.linkProgram(p); }-*/;
	public final native boolean getProgramParameterb(WebGLProgram p, int n) /*-{ return !!this.getProgramParameter(p, n); }-*/;
	public final native void useProgram(WebGLProgram p) /*-{ this.useProgram(p); }-*/;
	public final native int getAttribLocation(WebGLProgram p, String name) /*-{ return this.getAttribLocation(p, name); }-*/;
	public final native WebGLUniformLocation getUniformLocation(WebGLProgram p, String name) /*-{ return this.getUniformLocation(p, name); }-*/;
	public final native void uniform1f(WebGLUniformLocation u, float v) /*-{ this.uniform1f(u, v); }-*/;
	public final native void uniform2f(WebGLUniformLocation u, float x, float y) /*-{ this.uniform2f(u, x, y); }-*/;
	public final native void uniform4f(WebGLUniformLocation u, float x, float y, float z, float w) /*-{ this.uniform4f(u, x, y, z, w); }-*/;
	public final native void uniformMatrix3fv(WebGLUniformLocation u, boolean t, float[] m) /*-{ this.uniformMatrix3fv(u, t, m); }-*/;
	public final native WebGLTexture createTexture() /*-{ return this.createTexture(); }-*/;
	public final native void deleteTexture(WebGLTexture t) /*-{ this.deleteTexture(t); }-*/;
	public final native void bindTexture(int target, WebGLTexture t) /*-{ this.bindTexture(target, t); }-*/;
	public final native void texImage2D(int target, int level, int internalFormat, int format, int type, Element img) /*-{ this.texImage2D(target, level, internalFormat, format, type, img); }-*/;
	public final native void texParameteri(int target, int p, int v) /*-{ this.texParameteri(target, p, v); }-*/;
	public final native void generateMipmap(int target) /*-{ this.generateMipmap(target); }-*/;
	public final native void pixelStorei(int p, int v) /*-{ this.pixelStorei(p, v); }-*/;
	public final native WebGLBuffer createBuffer() /*-{ return this.createBuffer(); }-*/;
	public final native void bindBuffer(int target, WebGLBuffer b) /*-{ this.bindBuffer(target, b); }-*/;
	public final native void bufferData(int target, Float32Array data, int usage) /*-{ this.bufferData(target, data, usage); }-*/;
	public final native void vertexAttribPointer(int i, int size, int type, boolean norm, int stride, int offset) /*-{ this.vertexAttribPointer(i, size, type, norm, stride, offset); }-*/;
	public final native void enableVertexAttribArray(int i) /*-{ this.enableVertexAttribArray(i); }-*/;
	public final native void drawArrays(int mode, int first, int count) /*-{ this.drawArrays(mode, first, count); }-*/;
	public final native void viewport(int x, int y, int w, int h) /*-{ this.viewport(x, y, w, h); }-*/;
	public final native void clearColor(float r, float g, float b, float a) /*-{ this.clearColor(r, g, b, a); }-*/;
	public final native void clear(int mask) /*-{ this.clear(mask); }-*/;
	public final native void enable(int cap) /*-{ this.enable(cap); }-*/;
	public final native void blendFunc(int s, int d) /*-{ this.blendFunc(s, d); }-*/;
}
