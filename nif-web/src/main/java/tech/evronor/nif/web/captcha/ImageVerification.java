/*
 * Generates captcha text through a pluggable generator and renders it as an RGB image with random
 * colors, short noise strokes and slightly rotated characters. gen and draw are independent of
 * each other: callers generate a code, store it, then pass the same string to draw. Image width
 * grows with the code length, while the height stays fixed at 40 pixels.
 */
package tech.evronor.nif.web.captcha;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.security.SecureRandom;
import java.util.Random;

/**
 * 图形验证码：生成验证码并绘制为带干扰线的图片
 */
public class ImageVerification {

    private static final int CHAR_WIDTH = 24;
    private static final int HEIGHT = 40;

    /**
     * A single SecureRandom instance supplies every color, stroke position and angle across all
     * draw calls.
     */
    private final Random random = new SecureRandom();

    private final int length;
    private final CaptchaGener gener;
    private final int interferenceLines;

    /**
     * @param length            验证码长度
     * @param gener             验证码生成器
     * @param interferenceLines 干扰线条数
     */
    public ImageVerification(int length, CaptchaGener gener, int interferenceLines) {
        this.length = length;
        this.gener = gener;
        this.interferenceLines = interferenceLines;
    }

    /**
     * 生成新的验证码
     *
     * @return 验证码
     */
    public String gen() {
        return gener.gen(length);
    }

    /**
     * 绘制验证码图片
     *
     * @param code 验证码
     * @return 图片
     */
    public BufferedImage draw(String code) {
        // Worked example: a four-character code gives 4 × 24 + 16 = 112 pixels, and an empty code
        // still gets one slot, 40 pixels, so the width is never zero.
        int width = Math.max(code.length(), 1) * CHAR_WIDTH + 16;
        BufferedImage image = new BufferedImage(width, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(randomColor(220, 250));
            g.fillRect(0, 0, width, HEIGHT);

            // 干扰线：浅色短线，数量由配置决定
            g.setStroke(new BasicStroke(1f));
            for (int i = 0; i < interferenceLines; i++) {
                g.setColor(randomColor(160, 210));
                int x = random.nextInt(width);
                int y = random.nextInt(HEIGHT);
                // Each stroke ends within 6 pixels of its start on each axis, because nextInt(13)
                // - 6 spans -6 to 6.
                g.drawLine(x, y, x + random.nextInt(13) - 6, y + random.nextInt(13) - 6);
            }

            // 验证码字符：深色，随机轻微旋转
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 28));
            for (int i = 0; i < code.length(); i++) {
                g.setColor(randomColor(20, 120));
                // A whole number of degrees between -20 and 20, converted to radians.
                double theta = (random.nextInt(41) - 20) * Math.PI / 180;
                // Characters sit in 24-pixel slots after an 8-pixel left margin, with the baseline
                // at 30 of the 40 pixels.
                int x = 8 + i * CHAR_WIDTH;
                int y = 30;
                // Rotation pivots on the slot's horizontal centre, 10 pixels above the baseline,
                // and is undone right after drawing, so the next character starts from an
                // unrotated transform.
                g.rotate(theta, x + CHAR_WIDTH / 2.0, y - 10);
                g.drawString(String.valueOf(code.charAt(i)), x + 2, y);
                g.rotate(-theta, x + CHAR_WIDTH / 2.0, y - 10);
            }
        } finally {
            g.dispose();
        }
        return image;
    }

    private Color randomColor(int from, int to) {
        // Each channel lands in [from, to); for example, (220, 250) gives 220 to 249 for the light
        // background. It requires to > from, or nextInt throws.
        int bound = to - from;
        return new Color(from + random.nextInt(bound), from + random.nextInt(bound), from + random.nextInt(bound));
    }
}
