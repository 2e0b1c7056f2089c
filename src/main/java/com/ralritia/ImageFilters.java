/*
 * Applies a named image effect, mostly from the jhlabs filter library, to a picture. The single
 * static method compares the name against a fixed list and configures the matching filter from an
 * optional parameter string, using defaults for each effect. The result is written into a new ARGB
 * image the size of the source. A few effects then swap that result for a post-processed image,
 * and names not in the list go to ExtraFilters without parameters.
 */
package com.ralritia;

import com.hg.util.ColorUtil;
import com.hg.util.NumberUtil;

import com.jhlabs.image.ChromeFilter;
import com.jhlabs.image.CircleFilter;
import com.jhlabs.image.ContrastFilter;
import com.jhlabs.image.CrystallizeFilter;
import com.jhlabs.image.DissolveFilter;
import com.jhlabs.image.EmbossFilter;
import com.jhlabs.image.FeedbackFilter;
import com.jhlabs.image.FlipFilter;
import com.jhlabs.image.GaussianFilter;
import com.jhlabs.image.GlintFilter;
import com.jhlabs.image.GlowFilter;
import com.jhlabs.image.GrayscaleFilter;
import com.jhlabs.image.InvertFilter;
import com.jhlabs.image.KaleidoscopeFilter;
import com.jhlabs.image.LightFilter;
import com.jhlabs.image.MirrorFilter;
import com.jhlabs.image.OilFilter;
import com.jhlabs.image.PerspectiveFilter;
import com.jhlabs.image.QuantizeFilter;
import com.jhlabs.image.RippleFilter;
import com.jhlabs.image.ShadowFilter;
import com.jhlabs.image.SharpenFilter;
import com.jhlabs.image.TwirlFilter;
import com.jhlabs.image.WeaveFilter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * 一组预定义的图形效果
 * 
 */
public class ImageFilters {

    /**
     * 将指定效果应用于图片
     */
    public static BufferedImage applyFilter(BufferedImage image, String filterName, String paramString) {
        // This is the output buffer for most branches; light, shadow, emboss with a colour, and
        // the fallback replace it before it is returned.
        BufferedImage dest = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        if (filterName.equals("gray")) {
            GrayscaleFilter s = new GrayscaleFilter();
            s.filter(image, dest);
        } else if (filterName.equals("fliph")) {
            FlipFilter s = new FlipFilter(FlipFilter.FLIP_H);
            s.filter(image, dest);
        } else if (filterName.equals("flipv")) {
            FlipFilter s = new FlipFilter(FlipFilter.FLIP_V);
            s.filter(image, dest);
        } else if (filterName.equals("perspective")) {
            // The corner points (quarter width, top), (three-quarter width, top), (width, height)
            // and (0, height) narrow the top edge into a trapezoid while the bottom stays full
            // width.
            PerspectiveFilter f = new PerspectiveFilter(
                    image.getWidth() / 4, 0, image.getWidth() * 3 / 4, 0, image.getWidth(), image.getHeight(),
                    0, image.getHeight());
            f.filter(image, dest);
        } else if (filterName.equals("mirror")) {
            // The original is squashed into the upper two thirds; in a 300-pixel-high image it
            // fills rows 0 to 200.
            dest.getGraphics().drawImage(image, 0, 0, image.getWidth(), (int) (image.getHeight() * (2.0 / 3.0)), null);
            BufferedImage half = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
            // Drawing at minus half the height puts the lower half of the image at the top of this
            // buffer, which the mirror filter then processes in place.
            half.getGraphics().drawImage(image, 0, -image.getHeight() / 2, null);
            MirrorFilter f = new MirrorFilter();
            f.filter(half, half);
            // The mirrored part overlaps from one third of the height down, scaled to two thirds:
            // rows 100 to 300 in a 300-pixel image.
            dest.getGraphics().drawImage(half, 0, (int) (image.getHeight() * (1.0 / 3.0)), image.getWidth(),
                    (int) (image.getHeight() * (2.0 / 3.0)), null);
        } else if (filterName.equals("twirl")) {
            TwirlFilter f = new TwirlFilter();
            // The parameter is an angle in degrees, default 90, converted to radians; the radius
            // is half the image height.
            f.setAngle((float) (NumberUtil.toInt(paramString, 90) * Math.PI / 180));
            f.setRadius(image.getHeight() / 2);
            f.filter(image, dest);
        } else if (filterName.equals("ripple")) {
            RippleFilter f = new RippleFilter();
            // 边缘取最近的像素,结果与原图同样大小
            f.setEdgeAction(RippleFilter.CLAMP);
            f.filter(image, dest);
        } else if (filterName.equals("circle")) {
            CircleFilter f = new CircleFilter();
            // The circle's height is the image height minus the filter's own radius, with the
            // centre placed at the bottom edge.
            f.setHeight(image.getHeight() - f.getRadius());
            f.setCentreY(1f);
            f.filter(image, dest);
        } else if (filterName.equals("contrast")) {
            ContrastFilter f = new ContrastFilter();
            // Percentage parameters are reduced modulo 100 and scaled to 0..1: the default 50
            // gives 0.5 and 130 gives 0.3. Glow, glint and dissolve use the same rule.
            float amount = (float) (NumberUtil.toDouble(paramString, 50.0) % 100 / 100.0);
            f.setContrast(amount);
            f.filter(image, dest);
        } else if (filterName.equals("invert")) {
            InvertFilter f = new InvertFilter();
            f.filter(image, dest);
        } else if (filterName.equals("glow")) {
            GlowFilter f = new GlowFilter();
            float amount = (float) (NumberUtil.toDouble(paramString, 50.0) % 100 / 100.0);
            f.setAmount(amount);
            f.filter(image, dest);
        } else if (filterName.equals("light")) {
            LightFilter f = new LightFilter();
            // The source is drawn onto a white canvas 10 pixels larger, 5 on each side, which
            // gives the light filter a margin; the margin is cut off again after filtering.
            int d = 10;
            BufferedImage dup = new BufferedImage(image.getWidth() + d, image.getHeight() + d, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = (Graphics2D) dup.getGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, dup.getWidth(), dup.getHeight());
            g.drawImage(image, null, d / 2, d / 2);
            g.dispose();
            // The parameter sets the elevation of the filter's first light, in degrees with a
            // default of 150.
            BufferedImage dest2 = new BufferedImage(dup.getWidth(), dup.getHeight(), BufferedImage.TYPE_INT_ARGB);
            ((LightFilter.DistantLight) f.getLights().get(0)).setElevation((float) (NumberUtil.toDouble(paramString, 150.0) * Math.PI / 180));
            f.filter(dup, dest2);
            // getSubimage shares the pixels of dest2 and restores the original width and height.
            dest = dest2.getSubimage(d / 2, d / 2, image.getWidth(), image.getHeight());
        } else if (filterName.equals("glint")) {
            GlintFilter f = new GlintFilter();
            // The threshold uses the percentage rule with a default of 80, giving 0.8; the amount,
            // streak length and blur are fixed.
            float amount = (float) (NumberUtil.toDouble(paramString, 80.0) % 100 / 100.0);
            f.setThreshold(amount);
            f.setAmount(1f);
            f.setLength(25);
            f.setBlur(0);
            f.filter(image, dest);
        } else if (filterName.equals("shadow")) {
            // Parameters are distance, angle and radius separated by commas, defaulting to 5, 315
            // degrees and 5; "8,45" gives distance 8, angle 45 degrees and radius 5.
            String[] sarr = paramString.split(",");
            ShadowFilter f = new ShadowFilter();
            f.setDistance((float) NumberUtil.toDouble(sarr[0], 5.0));
            f.setAngle((float) (NumberUtil.toDouble(sarr.length > 1 ? sarr[1] : "", 315.0) * Math.PI / 180));
            f.setRadius((float) NumberUtil.toDouble(sarr.length > 2 ? sarr[2] : "", 5.0));
            f.filter(image, dest);
            // 带阴影的图片放在白色背景上
            dest = GraphicsSetup.fillBackground(dest, Color.WHITE);
        } else if (filterName.equals("blur")) {
            GaussianFilter f = new GaussianFilter((float) NumberUtil.toDouble(paramString, 5.0));
            f.filter(image, dest);
        } else if (filterName.equals("sharpen")) {
            SharpenFilter f = new SharpenFilter();
            f.filter(image, dest);
        } else if (filterName.equals("emboss")) {
            // The first parameter is the light azimuth in degrees, default -90; an optional second
            // one is a colour that replaces mid grey 127,127,127 in the result.
            String[] sarr = paramString.split(",");
            EmbossFilter f = new EmbossFilter();
            f.setBumpHeight(1f);
            f.setAzimuth((float) (NumberUtil.toDouble(sarr[0], -90.0) * Math.PI / 180));
            f.filter(image, dest);
            if (sarr.length > 1) {
                dest = GraphicsSetup.replaceColor(dest, new Color(127, 127, 127), ColorUtil.parse(sarr[1], new Color(127, 127, 127)));
            }
        } else if (filterName.equals("kaleidoscope")) {
            KaleidoscopeFilter f = new KaleidoscopeFilter();
            f.filter(image, dest);
        } else if (filterName.equals("feedback")) {
            FeedbackFilter f = new FeedbackFilter();
            // The settings are fixed, a negative zoom and three iterations, and no parameter is
            // read.
            f.setZoom(-0.5f);
            f.setIterations(3);
            f.filter(image, dest);
        } else if (filterName.equals("chrome")) {
            ChromeFilter f = new ChromeFilter();
            f.filter(image, dest);
        } else if (filterName.equals("weave")) {
            WeaveFilter f = new WeaveFilter();
            f.filter(image, dest);
        } else if (filterName.equals("crystallize")) {
            CrystallizeFilter f = new CrystallizeFilter();
            f.filter(image, dest);
        } else if (filterName.equals("oil")) {
            OilFilter f = new OilFilter();
            f.filter(image, dest);
        } else if (filterName.equals("dissolve")) {
            DissolveFilter f = new DissolveFilter();
            float amount = (float) (NumberUtil.toDouble(paramString, 80.0) % 100 / 100.0);
            f.setDensity(amount);
            f.filter(image, dest);
        } else if (filterName.equals("quantize")) {
            QuantizeFilter f = new QuantizeFilter();
            f.setNumColors(NumberUtil.toInt(paramString, 256));
            f.filter(image, dest);
        } else {
            // 其他效果交给扩展效果处理
            dest = ExtraFilters.apply(image, filterName);
        }
        return dest;
    }

}
