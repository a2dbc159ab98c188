package com.gardafen.members.sdk.utils

import android.opengl.GLES20
import app.ui.TdLog

/** OpenGL ES 2 shader helpers: compile a shader from its source, link a program from two shaders. */
object ShaderUtils {

    /** The id of the compiled fragment shader, or 0 when it does not compile (the reason is logged). */
    @JvmStatic
    fun compileFragmentShader(source: String): Int {
        val shader = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER)
        if (shader == 0) return 0
        GLES20.glShaderSource(shader, source)
        GLES20.glCompileShader(shader)
        val status = IntArray(1)
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0)
        if (status[0] == 0) {
            TdLog.error(this, "shader compile failed: " + GLES20.glGetShaderInfoLog(shader))
            GLES20.glDeleteShader(shader)
            return 0
        }
        return shader
    }

    /** The id of the program linked from the two shaders, or 0 when it does not link (the reason is logged). */
    @JvmStatic
    fun linkProgram(vertexShader: Int, fragmentShader: Int): Int {
        val program = GLES20.glCreateProgram()
        if (program == 0) return 0
        GLES20.glAttachShader(program, vertexShader)
        GLES20.glAttachShader(program, fragmentShader)
        GLES20.glLinkProgram(program)
        val status = IntArray(1)
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0)
        if (status[0] == 0) {
            TdLog.error(this, "program link failed: " + GLES20.glGetProgramInfoLog(program))
            GLES20.glDeleteProgram(program)
            return 0
        }
        return program
    }
}
