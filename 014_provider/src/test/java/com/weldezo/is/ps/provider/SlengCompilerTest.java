package com.weldezo.is.ps.provider;

import com.weldezo.is.sleng.BlendModeEnum;
import com.weldezo.is.sleng.ColorSpec;
import com.weldezo.is.sleng.MergeOrderEnum;
import com.weldezo.is.sleng.SlengCodeGenerator;
import com.weldezo.is.sleng.SlengPrinter;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * The optimized form folds a scale of the result into the opens of its layers; code the optimizer
 * cannot rescale stays as it is.
 */
public class SlengCompilerTest {

    private final SlengCompiler compiler = new SlengCompiler(null, true, false, false);

    @Test
    public void scalesAreFoldedIntoTheOpensOfAbsoluteCode() throws Exception {
        final SlengCodeGenerator plain = new SlengCodeGenerator(false, false);
        plain.openSolid(400, 200, ColorSpec.CLEAR);
        plain.openImage("photo.png");
        plain.crop(0, 0, 300, 200, false);
        plain.merge(MergeOrderEnum.OVER, BlendModeEnum.NORM, false);
        plain.scale(0.5);

        final SlengCodeGenerator optimized = new SlengCodeGenerator(false, false);
        optimized.openSolid(200, 100, ColorSpec.CLEAR);
        optimized.openImage("photo.png");
        optimized.scale(0.5, 0.5);
        optimized.crop(0, 0, 150, 100, false);
        optimized.merge(MergeOrderEnum.OVER, BlendModeEnum.NORM, false);
        assertEquals(SlengPrinter.decompileCode(optimized.getCode()), SlengPrinter.decompileCode(compiler.optimize(plain.getCode())));

        // normalized coordinates are relative to a base: the same numbers at any scale
        plain.norm();
        plain.crop(0, 0, 1, 1, false);
        assertArrayEquals(plain.getCode(), compiler.optimize(plain.getCode()));
    }
}
