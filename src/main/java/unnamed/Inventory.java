/*
 * Keeps a pool of floating numbers drawn as blocky 4-by-7 dot-matrix glyphs, in parallel arrays
 * indexed by slot number. spawn picks a random direction, and insert fills the first free slot
 * (one whose cells entry is null) with the sign, digits, position, size, colour, a step of 1 and a
 * lifetime of 1000 ms. draw both renders and advances every live slot: it paints the sign glyph
 * and each digit glyph, then frees the slot once its lifetime has passed or moves it by one step,
 * so it must be called every frame. The arrays are sized from count when an instance is created,
 * which works because count is initialised before them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Inventory 方块数字粒子系统。
 * 使用 7x4 的点阵图案显示带正负号的数字，支持多种运动方向，超过生命周期后消失。
 */
public final class Inventory {

    /** 数字和符号的点阵图案定义（7行 x 4列） */
    private static int[][] patterns;

    /* static initializer */
    static {
        // 预定义的点阵图案集合
        int[][] tempPatterns = new int[12][];
        
        // 图案 0：数字 0
        tempPatterns[0] = new int[] {
            4369, 4097, 4097, 4097, 4097, 4097, 4369
        };
        
        // 图案 1：数字 1
        tempPatterns[1] = new int[] {
            256, 256, 256, 256, 256, 256, 256
        };
        
        // 图案 2：数字 2
        tempPatterns[2] = new int[] {
            4369, 1, 1, 4369, 4096, 4096, 4369
        };
        
        // 图案 3：数字 3
        tempPatterns[3] = new int[] {
            4369, 1, 1, 4369, 1, 1, 4369
        };
        
        // 图案 4：数字 4
        tempPatterns[4] = new int[] {
            4097, 4097, 4097, 4369, 1, 1, 1
        };
        
        // 图案 5：数字 5
        tempPatterns[5] = new int[] {
            4369, 4096, 4096, 4369, 1, 1, 4369
        };
        
        // 图案 6：数字 6
        tempPatterns[6] = new int[] {
            4369, 4096, 4096, 4369, 4097, 4097, 4369
        };
        
        // 图案 7：数字 7
        tempPatterns[7] = new int[] {
            4369, 1, 1, 1, 1, 1, 1
        };
        
        // 图案 8：数字 8
        tempPatterns[8] = new int[] {
            4369, 4097, 4097, 4369, 4097, 4097, 4369
        };
        
        // 图案 9：数字 9
        tempPatterns[9] = new int[] {
            4369, 4097, 4097, 4369, 1, 1, 1
        };
        
        // 图案 10：减号
        tempPatterns[10] = new int[] {
            0, 0, 0, 4369, 0, 0, 0
        };
        
        // 图案 11：加号
        tempPatterns[11] = new int[] {
            0, 16, 16, 4369, 16, 16, 0
        };
        
        // Glyphs 0 to 9 are selected directly by digit value, and 10 and 11 are the minus and plus
        // signs that draw uses.
        patterns = tempPatterns;
    }

    /**
     * 检查点阵中指定位置是否有点（用于图案绘制）。
     * @param patternId 图案ID
     * @param row 行号（0-6）
     * @param col 列号（0-3）
     * @return 该位置是否有点
     */
    private static boolean isCellSet(int patternId, int row, int col) {
        // Each row value holds four 4-bit fields, one per column from the highest nibble down, and
        // a column is lit when its field is non-zero; e.g. a row of 0x1001 lights only columns 0
        // and 3. Columns outside 0 to 3 return false, but row is not checked, so it must be 0 to
        // 6.
        if (col > 3) {
            return false;
        }
        
        // 每列对应该行数值中的一个十六进制位
        int bits = patterns[patternId][row];
        int mask = 0;
        switch (col) {
            case 0:
                mask = bits & 0xf000;
                break;
            case 1:
                mask = bits & 0x0f00;
                break;
            case 2:
                mask = bits & 0x00f0;
                break;
            case 3:
                mask = bits & 0x000f;
                break;
            default:
                return false;
        }
        
        return mask != 0;
    }

    // ==================== 字段 ====================
    
    /** 粒子槽位数量（最多同时显示的粒子数） */
    public int count = 5;
    
    /** 每个粒子要显示的各位数字 */
    public int[][] cells = new int[count][];
    
    /** 每个粒子的X坐标 */
    public int[] xs = new int[count];
    
    /** 每个粒子的Y坐标 */
    public int[] ys = new int[count];
    
    /** 每个粒子的点阵方块大小 */
    public int[] sizes = new int[count];
    
    /** 每个粒子的颜色 */
    public int[] colors = new int[count];
    
    /** 每个粒子是否绘制正负号 */
    public boolean[] solid = new boolean[count];
    
    /** 每个粒子是否为非负数（true 绘制加号，false 绘制减号） */
    public boolean[] flagged = new boolean[count];
    
    /** 每个粒子的运动方向 */
    public int[] kinds = new int[count];
    
    /** 每个粒子的运动步长 */
    public int[] steps = new int[count];
    
    /** 每个粒子的生命周期（毫秒） */
    public long[] lifetimes = new long[count];
    
    /** 每个粒子的诞生时间戳 */
    public long[] spawnTimes = new long[count];

    // ==================== 公开方法 ====================
    
    /**
     * 查找下一个空闲的粒子槽位。
     * @return 空闲槽位的索引，找不到则返回-1
     */
    private int findFreeSlot() {
        // Returns the lowest free slot; when all count slots are in use the caller gets -1.
        for (int i = 0; i < count; ++i) {
            if (cells[i] == null) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 清除所有粒子。
     */
    public final void clear() {
        for (int i = 0; i < count; ++i) {
            // Only cells is cleared. The other arrays keep stale values until insert overwrites
            // them, and draw decides which slots are live from cells alone.
            cells[i] = null;
        }
    }

    /**
     * 生成一个粒子并返回槽位索引。
     * 
     * @param patternId 要显示的数值（负数显示减号）
     * @param x X坐标
     * @param y Y坐标
     * @param cellSize 点阵方块大小
     * @param color 颜色
     * @return 粒子索引，找不到空槽位则返回-1
     */
    public final int spawn(int patternId, int x, int y, int cellSize, int color) {
        // Every spawned number moves 1 pixel per draw call for 1000 ms.
        int direction = randomDirection();
        return insert(patternId, x, y, cellSize, color, direction, 1, 1000);
    }

    /**
     * 随机生成粒子运动方向。
     * 
     * @return 方向常量
     */
    private static int randomDirection() {
        // Direction codes add 16 for up, 32 for down, 4 for left and 8 for right, e.g. 20 = 16 + 4
        // is up-left. Any random result outside 1 to 7 falls to straight up.
        switch (MathUtil.random(9)) {
        case 1:
            return 20;  // 左上
        case 2:
            return 24;  // 右上
        case 3:
            return 4;   // 向左
        case 4:
            return 8;   // 向右
        case 5:
            return 32;  // 向下
        case 6:
            return 36;  // 左下
        case 7:
            return 40;  // 右下
        default:
            return 16;  // 向上（默认）
        }
    }

    /**
     * 将数值作为粒子插入到粒子系统。
     * 
     * @param patternId 要显示的数值
     * @param x X坐标
     * @param y Y坐标
     * @param cellSize 点阵方块大小
     * @param color 颜色
     * @param direction 运动方向
     * @param step 运动步长
     * @param lifetime 生命周期（毫秒）
     * @return 粒子槽位索引，找不到则返回-1
     */
    private int insert(final int patternId, final int x, final int y, final int cellSize,
                       final int color, final int direction, final int step,
                       final int lifetime) {
        // With no free slot the number is dropped and nothing is stored.
        int index = findFreeSlot();
        if (index < 0) {
            return -1;
        }
        
        // 负数显示减号，否则显示加号
        if (patternId < 0) {
            flagged[index] = false;
        } else {
            flagged[index] = true;
        }
        
        // 转换为数字数组并存储
        solid[index] = true;
        // solid is always set here, so every inserted number gets a sign. The digits come from
        // MathUtil.pattern(patternId), not from patternId itself.
        cells[index] = toDigits(MathUtil.pattern(patternId));
        sizes[index] = cellSize;
        kinds[index] = direction;
        xs[index] = x;
        ys[index] = y;
        colors[index] = color;
        steps[index] = step;
        lifetimes[index] = lifetime;
        // Spawn time and lifetime decide expiry in draw: a slot spawned at time t is freed by the
        // first draw at or after t + lifetime.
        spawnTimes[index] = System.currentTimeMillis();
        
        return index;
    }

    /**
     * 将整数转换为数字数组。
     * 例如：1234 -> [1, 2, 3, 4]
     * 
     * @param value 整数值
     * @return 数字数组
     */
    private static int[] toDigits(final int value) {
        // Each character of the decimal text becomes one digit, e.g. 305 gives {3, 0, 5}, and each
        // digit later selects the glyph with the same number.
        String str = new StringBuffer().append(value).toString();
        int[] digits = new int[str.length()];
        for (int i = 0; i < str.length(); ++i) {
            digits[i] = Integer.parseInt(str.substring(i, i + 1));
        }
        return digits;
    }
    
    /**
     * 获取每位数字之间的水平间距。
     * @param index 粒子索引
     * @return 间距大小
     */
    private int spacing(int index) {
        // Each glyph takes five cells: four columns plus one blank, e.g. size 2 gives 10 pixels
        // per glyph.
        return sizes[index] * 5;
    }
    
    /**
     * 根据运动方向更新粒子位置。
     * 
     * @param index 粒子索引
     */
    private void step(int index) {
        // A kind with no case here, such as 0, leaves the particle where it is.
        switch (kinds[index]) {
            case 16:  // 向上
                ys[index] -= steps[index];
                break;
            case 4:   // 向左
                xs[index] -= steps[index];
                break;
            case 20:  // 左上
                xs[index] -= steps[index];
                ys[index] -= steps[index];
                break;
            case 24:  // 右上
                xs[index] += steps[index];
                ys[index] -= steps[index];
                break;
            case 8:   // 向右
                xs[index] += steps[index];
                break;
            case 32:  // 向下
                ys[index] += steps[index];
                break;
            case 40:  // 右下
                xs[index] += steps[index];
                ys[index] += steps[index];
                break;
            case 36:  // 左下
                xs[index] -= steps[index];
                ys[index] += steps[index];
                break;
        }
    }

    /**
     * 绘制所有活跃的粒子。
     * 
     * @param g 图形上下文
     */
    public final void draw(final Graphics g) {
        // The clip is reset to the whole screen so an earlier clip cannot cut off the numbers.
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        
        for (int i = 0; i < count; ++i) {
            // 跳过空槽
            if (cells[i] == null) {
                continue;
            }
            
            g.setColor(colors[i]);
            
            // The sign takes the first glyph position, so digit d is drawn offsetX × (d + 1) to
            // the right; e.g. size 2 at x 100 puts the sign at 100 and the digits at 110, 120 and
            // so on.
            int offsetX = spacing(i);
            
            // 绘制正负号
            if (solid[i]) {
                for (int col = 0; col < 4; ++col) {
                    for (int row = 0; row < 7; ++row) {
                        // 非负数用加号，负数用减号
                        if (isCellSet(flagged[i] ? 11 : 10, row, col)) {
                            g.fillRect(xs[i] + col * sizes[i],
                                       ys[i] + row * sizes[i],
                                       sizes[i], sizes[i]);
                        }
                    }
                }
            }
            
            // 绘制各位数字
            for (int digit = 0; digit < cells[i].length; ++digit) {
                for (int col = 0; col < 4; ++col) {
                    for (int row = 0; row < 7; ++row) {
                        if (isCellSet(cells[i][digit], row, col)) {
                            g.fillRect(xs[i] + col * sizes[i]
                                           + digit * offsetX
                                           + offsetX,
                                       ys[i] + row * sizes[i],
                                       sizes[i], sizes[i]);
                        }
                    }
                }
            }
            
            // 处理粒子的生命周期和运动
            long currentTime = System.currentTimeMillis();
            // Expiry is checked after drawing, so a particle is shown one last time on the frame
            // it expires. Until then each draw moves it once, so its speed depends on how often
            // draw is called.
            if (currentTime - spawnTimes[i] >= lifetimes[i]) {
                // 超过生命周期则清除
                cells[i] = null;
            } else {
                // 更新粒子位置
                step(i);
            }
        }
    }
}
