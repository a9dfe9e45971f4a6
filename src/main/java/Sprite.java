/**
 * Each object in the road scene is a Sprite: it animates, moves once per tick according to its
 * kind, and projects itself onto the screen to be drawn. The constructor stores the sheet, applies
 * per-kind setup through setKind and may register the sprite with Game. After that, updateKind
 * runs each tick and chase draws the sprite, either relative to a target sprite or, with a null
 * target, as the player. setFrame picks an animation sequence, advanceAnim steps through it by
 * frameStep, and updateFrame decodes five-byte frame records from the sheet. Many fields are
 * static, so every instance shares the tmp scratch values and one set of player-only values such
 * as health, boost, velocity and lastInput.
 */
public final class Sprite {
    /**
     * Set true by kind 5 in phase 2 and by kind 10 in phase 0, and cleared when either leaves.
     * While it is true, the player's off-road speed floor is not applied.
     */
    public static boolean overtaking;
    /**
     * Ground height used in place of the sprite's own Y when placing the shadow for a sprite with
     * flag 0x20000.
     */
    public static int groundY;
    public static int maxHealth;
    public static int health;
    /**
     * Set each player tick from the first record of the current variant, shifted left by 5. It is
     * added to the target speed and to the speed.
     */
    public static int acceleration;
    /**
     * Number of ticks left in the second-press window that follows a press opening it. A press
     * matching wingMask inside the window sets flag 0x800000.
     */
    public static int wingTimer;
    public static int wingMask;
    /**
     * Counts down in chase. On odd values the player is not drawn, so it blinks for roughly half
     * the count.
     */
    public static int stunTimer;
    /**
     * Goes up by 4 per braking tick, stopping at 64, and down by 8 per tick otherwise. Its size
     * sets how hard the player brakes and how much curve drift is reduced.
     */
    public static int brakeLevel;
    /**
     * Charged while flag 0x80000 is set, active while 0x100000 is set, and capped at the per-track
     * byte at offset 47.
     */
    public static int boost;
    /**
     * Lateral step per tick, worked out in applyThrust from velocity and speed. Its sign also
     * shifts the drawn player and steers kind 10.
     */
    public static int lastInput;
    /**
     * Lateral velocity. applyThrust keeps it within plus or minus 240.
     */
    public static int velocity;
    public static int renderFlags;
    /**
     * A static int field that nothing here reads or writes.
     */
    public static int sceneObjects;
    /**
     * Delay byte of the current frame, read by advanceAnim. It is shared scratch, not a per-sprite
     * value.
     */
    public static int frameDelay;
    /**
     * Shadow sprite shared by every sprite. chase writes its frame, scale and position just before
     * calling render on it, so it must be assigned before any chase call that draws a shadow.
     */
    public static Sprite shadow;
    /**
     * Static scratch used by chase, applyThrust, updateKind and spawnParticles. A value left here
     * by one call means nothing to the next call.
     */
    public static int tmpDistSq;
    /**
     * The most recently created helper sprite, such as a particle or track-end marker. Only the
     * creating block uses it afterwards.
     */
    public static Sprite spawned;
    public static int tmpX;
    public static int tmpY;
    public static int tmpZ;
    /**
     * Taken from the player's track row in setKind. Nothing here reads it.
     */
    public static int gravity;
    /**
     * Player top speed taken from the track row. Kind 4 also compares its own speed against half
     * of this value.
     */
    public static int topSpeed;
    public static int trackIndex;
    public static int sharedCounter;
    public static boolean doubleTapped;
    /**
     * A public boolean field that nothing here reads or changes after setting it to false.
     */
    public boolean dead = false;
    public SpriteSheet sheet;
    /**
     * Layer passed to sheet.setLayer before drawing. It is 0 except for kind 10, which takes
     * RoadRenderer.themeId.
     */
    public int lastLayer;
    /**
     * Lateral position. Kind 4 keeps it at four times its lane's stage cell, and the player is
     * clamped to roadEdge plus 10.
     */
    public int posX;
    public int velocityY;
    public int posY;
    /**
     * Depth along the track. Most kinds are positioned or recycled by comparing this with the
     * player or with Game.finishLine.
     */
    public int posZ;
    /**
     * Drawing scale; chase sets it to 61440 divided by the root distance, or 255 for the player.
     */
    public int scale;
    /**
     * Added to the horizontal offset when chase picks a facing frame. The target's lean also
     * shifts the screen row.
     */
    public int lean;
    /**
     * Bit flags read and written across all kinds. spawnParticles clears bits 0x100 through 0x4000
     * on every player draw, so those bits last one tick unless they are set again.
     */
    public int flags;
    /**
     * First holds the frame record index, then the decoded image index passed to drawFrame.
     */
    public int imageIndex;
    public int imageOffset;
    /**
     * Screen offset added to the centre column 64 when drawing.
     */
    public int offsetX;
    public int animLength;
    /**
     * Per-kind slots. For kind 4: [0] lateral impulse, [1] score impulse, [2] lane index, [3]
     * depth of the next lane change, [4] data row, [5] acceleration, [6] gear step, [7] speed cap,
     * [8] smoothed speed offset. For the player: [1] target speed, [2] boost tick, [3] boost
     * charges, [5] particle tick.
     */
    public int[] params = new int[10];
    /**
     * Forward speed per tick. Kinds 5 and 10 instead use it to hold their depth gap ahead of the
     * player.
     */
    public int speed;
    public int screenRow;
    public int speedBonusTicks;
    public int topSpeedBonusTicks;
    /**
     * Stays at -1 until a kind 4 sprite reaches the road edge. It is then set to 30 and counts
     * down one per tick.
     */
    public int targetState = -1;
    public int score;
    /**
     * Player energy is capped at 4096. For kind 4 it is read from the config and compared against
     * the player's energy.
     */
    public int energy;
    public int startX;
    /**
     * State number for kinds 5 and 10. Values 98 and 99 are the leaving and recycling states, and
     * chase draws nothing at 99 or above.
     */
    public int phase;
    public int phaseTicks;
    public int hitCount;
    /**
     * Selects the branch taken in setKind, updateKind and chase, and the scale adjustment used
     * when drawing.
     */
    public int kind;
    public int spriteIndex;
    public int variant;
    public int hitX;
    public int hitY;
    /**
     * Index of the current animation sequence within sheet.frameStarts.
     */
    public int frameIndex;
    /**
     * Added to frameCounter on each advanceAnim call. With the default of 3 and a delay byte of 9,
     * a frame advances every third call.
     */
    public int frameStep = 3;
    public int frameCounter;
    public int frameTick;
    public int frameBase;
    public int flipBits;
    /**
     * Counts completed passes through the current sequence and is reset by setFrame when the
     * sequence changes.
     */
    public int loopCount;
    public int trailColor;
    public int trailLen;
    public int turnRate;
    /**
     * Vertical screen offset. For kind 10 it is the absolute screen row used for drawing.
     */
    public int baseline;
    /**
     * For kind 5, a signed count of pending 1536 or 256 gap steps. For kind 10, a vertical
     * velocity added to baseline.
     */
    public int pendingTurn;

    /**
     * kind -1 skips setKind. values must be non-null for kinds 4 and 12, because setKind reads
     * from it unconditionally for those kinds. register adds the sprite to Game's list.
     */
    public Sprite(SpriteSheet s, int kind, int[] values, boolean register) {
        lastLayer = 0;
        dead = false;
        sheet = s;
        frameStep = 3;
        // Decodes the first record of sequence 0, so a non-null sheet must already have its frame
        // tables.
        updateFrame();
        // Starts the cached screen row far off-screen. Kind 8 draws at screenRow.
        screenRow = -100000;
        if (kind == 1) {
            System.out.println("size pentru sprite" + sheet.imageIds[0]);
        }
        if (kind != -1) {
            setKind(kind, values);
        }
        // setKind only sets params[0] for kinds 11 and 12, and kind 11 sets it to 11. So this
        // early return, which skips registration and the resets below, is reached only by kind 12
        // configs whose first value is 2, in play mode 1.
        if (Game.playMode == 1 && this.params[0] == 2) {
            return;
        }
        if (register) {
            if (kind == 4 && variant == 0) {
                // Only a kind 4 sprite with variant 0 becomes Game.leader.
                Game.leader = Game.registerSprite(this);
            } else {
                Game.registerSprite(this);
            }
        }
        // Kinds 5 and 10 start from phase 0, and updateKind's phase 0 branch places them relative
        // to the player.
        if (kind == 5 || kind == 10) {
            phase = 0;
            speed = 0;
            if (kind == 10) {
                lastLayer = RoadRenderer.themeId;
            }
        }
        // Every sprite that gets this far leaves the constructor with baseline and phase at 0.
        baseline = 0;
        phase = 0;
    }

    /**
     * Decodes the current record into image index, hit point and flip bits. It must run after
     * frameIndex or frameTick change, because advanceAnim reads the delay through frameBase.
     */
    public void updateFrame() {
        if (sheet == null) {
            return;
        }
        if (sheet.image == null) {
            return;
        }
        // The low byte of the duration gives the frame count of the sequence. For example, with a
        // count of 4, ticks 0 to 3 play, and reaching 4 wraps to 0 and adds one to loopCount.
        if (frameTick >= (sheet.frameDurations[frameIndex] & 0xFF)) {
            frameTick = 0;
            ++loopCount;
        }
        imageIndex = sheet.frameStarts[frameIndex] + frameTick;
        // five bytes per frame: image low byte, image high bits with flip bits, delay, hit x, hit y
        frameBase = imageIndex * 5;
        // Forms a 13-bit index from byte 0 and the low five bits of byte 1. For example, bytes
        // 0x34 and 0x21 give 0x134, and 0x20 is kept in flipBits.
        imageIndex = byteAt(sheet.frameData, frameBase + 0) & 0xFF | (byteAt(sheet.frameData, frameBase + 1) & 0x1F) << 8;
        // byteAt returns the byte sign-extended, so hit offsets range from -128 to 127.
        hitX = byteAt(sheet.frameData, frameBase + 3);
        hitY = byteAt(sheet.frameData, frameBase + 4);
        flipBits = byteAt(sheet.frameData, frameBase + 1) & 0xE0;
        // When feature bit 0x200 is set, each image has its own id and offset. Otherwise every
        // frame uses the sheet defaults.
        if ((sheet.featureFlags & 0x200L) != 0L) {
            spriteIndex = sheet.imageIds[imageIndex] & 0xFF;
            imageOffset = sheet.imageOffsets[imageIndex] & 0xFF;
        } else {
            spriteIndex = sheet.defaultImage;
            imageOffset = sheet.defaultOffset;
        }
    }

    /**
     * An out-of-range sequence falls back to 0. Passing the current index again keeps the
     * counters, so chase can call this every draw without restarting the animation.
     */
    public void setFrame(int n) {
        if (sheet == null) {
            return;
        }
        if (n >= sheet.frameStarts.length) {
            n = 0;
        }
        if (n != frameIndex) {
            frameCounter = 0;
            frameTick = 0;
            loopCount = 0;
        }
        frameIndex = n;
        updateFrame();
    }

    public void advanceAnim() {
        if (sheet == null) {
            return;
        }
        // The delay comes from byte 2 of the record decoded last. A delay of 0 freezes the frame.
        frameDelay = sheet.frameData[frameBase + 2] & 0xFF;
        if (frameDelay == 0) {
            return;
        }
        frameCounter += frameStep;
        if (frameCounter >= frameDelay) {
            frameCounter = 0;
            ++frameTick;
            updateFrame();
        }
    }

    /**
     * Projects the sprite against a target, picks a facing frame and draws it along with its
     * shadow and marker. With a null target it draws the player, using road slope, boost and
     * velocity. The tmp statics carry values between its steps and into spawnParticles.
     */
    public void chase(Sprite sprite) {
        // Flag 0x20 hides the sprite, and phase 99 or higher means it is about to be recycled.
        if ((flags & 0x20) != 0) {
            return;
        }
        if (phase >= 99) {
            return;
        }
        if (sprite != null) {
            // X differences stay unscaled, while Y and Z drop their 8 fractional bits before the
            // squared distance is formed.
            tmpX = posX - sprite.posX;
            tmpY = posY - sprite.posY >> 8;
            tmpZ = posZ - sprite.posZ >> 8;
            tmpDistSq = tmpX * tmpX + tmpY * tmpY + tmpZ * tmpZ;
            // A zero distance returns before dividing, and so does a sum that overflowed to a
            // negative value.
            if (tmpDistSq <= 0) {
                return;
            }
            if (tmpZ == 0) {
                tmpZ = 1;
            }
            tmpZ = Game.isqrt(tmpDistSq);
            // Scale falls off with distance: a root distance of 240 gives 256, and 480 gives 128.
            scale = 61440 / tmpZ;
            if (kind == 2 || kind == 4) {
                // Below a root distance of 256 the shift gives 0, so tmpX is left undivided.
                if (tmpZ >> 8 != 0) {
                    tmpX /= tmpZ >> 8;
                }
                tmpX += lean;
                // After doubling, tmpX is clamped to plus or minus 15 and tmpY to the range 0 to
                // 255.
                tmpX *= 2;
                if (Math.abs(tmpX) > 15) {
                    tmpX = 15 * (tmpX > 0 ? 1 : (tmpX < 0 ? -1 : 0));
                }
                if (tmpY > 255) {
                    tmpY = 255;
                }
                if (tmpY < 0) {
                    tmpY = 0;
                }
                // Gives five columns by three rows, plus 15 when flag 0x10000 is set. For example,
                // tmpX 15 and tmpY 200 give 2 - 1 + 5 = 6.
                setFrame(2 - tmpX / 15 + 5 * (tmpY / 127) + ((flags & 0x10000) != 0 ? 15 : 0));
            }
            // Depth is shifted by 7 this time for perspective, and a result of 0 is raised to 1 so
            // the row division below cannot divide by zero.
            tmpZ = posZ - sprite.posZ >> 7;
            if (tmpZ == 0) {
                tmpZ = 1;
            }
            if (kind == 8) {
                tmpY = screenRow;
            } else {
                // The row is 88, plus a share of the target's lean, plus height above the camera
                // less the image offset shifted left by 9, all divided by depth.
                tmpY = 88 + sprite.lean * 28 * 8 / 256 + (RoadRenderer.cameraY - posY - ((sheet.imageOffsets[imageIndex] & 0xFF) << 9)) / tmpZ;
            }
            // A kind 6 sprite with flag bit 1 set turns into a random particle from sheet 29 while
            // on sequence 0 and is recycled. On sequence 1 it moves to sequence 2.
            if (kind == 6 && (flags & 1) != 0) {
                if (frameIndex == 0) {
                    spawned = new Sprite(Game.sheets[29], 7, null, false);
                    spawned.setFrame(0 + Math.abs(Game.random.nextInt() % 3));
                    spawned.posX = 64 + offsetX + Game.random.nextInt() % 15;
                    spawned.posY = tmpY + Game.random.nextInt() % 15 - 11;
                    spawned.posZ = -1;
                    Game.spawn(spawned);
                    Game.recycle(this);
                    return;
                }
                if (frameIndex == 1) {
                    setFrame(2);
                }
            }
        } else {
            // stunTimer counts down, and odd values skip the rest of the draw. For example, 20
            // becomes 19, which is odd, so the player is not drawn that frame.
            if (stunTimer != 0) {
                --stunTimer;
                if ((stunTimer & 1) != 0) {
                    return;
                }
            }
            scale = 255;
            // With no target this draws the player, reading the slope of the current segment;
            // RoadRenderer.segmentCursor + 1 must stay inside segmentHeights and segmentDistances.
            tmpY = RoadRenderer.segmentHeights[RoadRenderer.segmentCursor + 1] - RoadRenderer.segmentHeights[RoadRenderer.segmentCursor];
            tmpZ = RoadRenderer.segmentDistances[RoadRenderer.segmentCursor + 1] - RoadRenderer.segmentDistances[RoadRenderer.segmentCursor];
            // The slope is the height change times 32 over the distance change, clamped to the
            // range -1 to 1, and it selects the frame row.
            tmpZ = tmpY * 32 / tmpZ;
            if (Math.abs(tmpZ) > 1) {
                tmpZ = tmpZ > 0 ? 1 : (tmpZ < 0 ? -1 : 0);
            }
            // The lean column is ±1 only above a lateral speed of 80 when neither boost bit is
            // set. It is ±2 while charging. While active it is 1 + 2·boost/max, so a full boost
            // gives 3, which is clamped to 2.
            if ((flags & 0x180000) == 0) {
                if (Math.abs(velocity) > 80) {
                    tmpX = velocity > 0 ? 1 : (velocity < 0 ? -1 : 0);
                } else {
                    tmpX = 0;
                }
            } else if ((flags & 0x80000) != 0) {
                tmpX = (velocity > 0 ? 1 : (velocity < 0 ? -1 : 0)) * 2;
            } else {
                tmpX = (velocity > 0 ? 1 : (velocity < 0 ? -1 : 0)) * (1 + boost * 2 / (Game.data[65 * Game.trackId + 47] & 0xFF));
                if (Math.abs(tmpX) > 2) {
                    tmpX = 2 * (tmpX > 0 ? 1 : (tmpX < 0 ? -1 : 0));
                }
            }
            if ((flags & 0x4000000) != 0) {
                setFrame(30);
            } else {
                // For example, tmpX -1 on flat road gives 2 - 1 + 5 = 6, and braking with flag
                // 0x10000 adds 15.
                setFrame(2 + tmpX + 5 * (1 + tmpZ) + ((flags & 0x10000) != 0 ? 15 : 0));
            }
            // The player's row is 123, plus its height under the camera, minus cameraHeight.
            tmpY = 123 + (RoadRenderer.cameraY - posY >> 8) - RoadRenderer.cameraHeight;
            if (params[2] != 0) {
                // While boost ticks run, the player is drawn slightly higher. Tick 1 gives a lift
                // of 99·5/100 = 4, and tick 30 gives 3.
                tmpY -= (100 - params[2]) * 5 / 100;
            }
        }
        tmpX = 64 + offsetX;
        // The && binds first, so a shadow is drawn for the player, for kind 2, and for kind 4 only
        // without flag 0x100.
        if (sprite == null || kind == 2 || kind == 4 && (flags & 0x100) == 0) {
            // The shared shadow sprite takes this sprite's frame modulo 16 and is drawn before the
            // sprite itself.
            shadow.setFrame(frameIndex % 16);
            shadow.scale = scale;
            if (sprite == null) {
                // The player is drawn shifted by boost in the direction of lastInput. Boost ticks
                // 1 to 6 add their parity as a one-pixel jitter.
                tmpX += (lastInput > 0 ? 1 : (lastInput < 0 ? -1 : 0)) * boost;
                if (this.params[2] <= 6) {
                    tmpX += (this.params[2] & 1);
                }
                // spawnParticles may shift tmpX or tmpY, and those shifted values are then used
                // for the shadow and the player. It also clears the one-tick event flags.
                spawnParticles();
                shadow.scale = 255;
            }
            // With flag 0x20000 the shadow stays at groundY's screen row, so it separates from a
            // raised sprite.
            if ((flags & 0x20000) != 0) {
                shadow.posY = 123 + (RoadRenderer.cameraY - groundY >> 8) - RoadRenderer.cameraHeight - 11;
            } else {
                shadow.posY = tmpY - 11;
            }
            if (kind == 1) {
                shadow.posY += 2;
            }
            shadow.posX = tmpX;
            shadow.render();
        }
        // & binds before ^, so a flag bit in 0xC0 flips the frame's own flip bit.
        renderFlags = this.flipBits & 0xC0 ^ flags & 0xC0;
        // Kind 10 draws at its own baseline row, offset from the player's column. While hitCount
        // is positive, a line in trailColor runs from it to the player, and tmpDistSq is reused
        // there as the player's row.
        if (kind == 10) {
            tmpZ = 64 + Game.player.offsetX;
            tmpDistSq = 123 + (RoadRenderer.cameraY - Game.player.posY >> 8) - RoadRenderer.cameraHeight;
            tmpX = tmpZ;
            tmpX += (lastInput > 0 ? 1 : (lastInput < 0 ? -1 : 0)) * boost;
            tmpX += posX;
            tmpY = baseline;
            if (hitCount > 0) {
                SpriteSheet.canvas.setColor(trailColor);
                SpriteSheet.canvas.drawLine(tmpX, tmpY - 11, tmpZ, tmpDistSq - 11);
            }
        } else {
            tmpY += baseline;
        }
        this.sheet.setLayer(lastLayer);
        // Kind 4 with flag 0x100 is not drawn. Kinds 2, 3 and 4 are drawn 20 larger, kinds 6, 8
        // and 12 are 10 larger, and kind 1 is drawn 2 pixels lower.
        if (kind != 4 || (flags & 0x100) == 0) {
            if (kind == 4 || kind == 3 || kind == 2) {
                this.sheet.drawFrame(imageIndex, tmpX, tmpY - 11, renderFlags, scale + 20);
            } else if (kind == 12 || kind == 6 || kind == 8) {
                this.sheet.drawFrame(imageIndex, tmpX, tmpY - 11, renderFlags, scale + 10);
            } else if (kind != 1) {
                this.sheet.drawFrame(imageIndex, tmpX, tmpY - 11, renderFlags, scale);
            } else {
                this.sheet.drawFrame(imageIndex, tmpX, tmpY + 2 - 11, renderFlags, scale);
            }
        }
        // Far-ahead kind 4 sprites with flag 0x100 get a marker from sheet 40, and the leader's
        // marker is chosen by startX. For example, a row of 98 places it at 98 - 30 + 10 - 11 =
        // 67.
        if (kind == 4 && (flags & 0x100) != 0 && posZ > Game.player.posZ + 101200) {
            if (this == Game.leader) {
                tmpZ = Game.sheets[40].lookupFrame(9, startX);
            } else {
                tmpZ = Game.sheets[40].lookupFrame(10, 0);
            }
            Game.sheets[40].drawFrame(tmpZ, tmpX, tmpY - 30 + (128 - tmpY) / 3 - 11, 0, 0);
        }
    }

    /**
     * Draws at posX and posY as screen coordinates, with no projection. chase uses it for the
     * shadow after setting those fields.
     */
    public void render() {
        if ((flags & 0x20) != 0) {
            return;
        }
        renderFlags = this.flipBits & 0xC0 ^ flags & 0xC0;
        sheet.drawFrame(imageIndex, posX, posY, renderFlags, scale);
    }

    public final int valueAt(int[] values, int index) {
        return values[index];
    }

    /**
     * Returns the byte sign-extended. Callers mask with 0xFF wherever they need an unsigned value.
     */
    public final int byteAt(byte[] bytes, int index) {
        return bytes[index];
    }

    /**
     * Config values are variant, animLength and speed at indexes 0 to 2. Kind 4 also needs energy,
     * lane and data row at indexes 3 to 5, and kind 12 reads indexes 0, 2 and 3.
     */
    public void setKind(int kind, int configValues[]) {
        this.kind = kind;
        if (configValues != null) {
            variant = valueAt(configValues, 0);
            animLength = valueAt(configValues, 1);
            speed = valueAt(configValues, 2);
            posY = -10;
        }
        if (kind == 4) {
            energy = valueAt(configValues, 3);
            params[3] = (energy >> 1);
            params[2] = valueAt(configValues, 4);
            params[4] = valueAt(configValues, 5);
            // Game.data is read in rows of 65 bytes. From offset 5 come 5-byte records whose count
            // is in byte 4. The acceleration comes from record 0, and the cap from byte 1 of
            // record number count, the same formula that gives the player's topSpeed.
            params[5] = (Game.data[65 * params[4] + 5] & 0xFF) << 5;
            params[7] = (Game.data[65 * params[4] + 5 + Game.data[65 * params[4] + 4] * 5 + 1] & 0xFF) << 10;
            // For example, imageIds[0] of 60 gives an animLength of 14·60/30 = 28.
            animLength = 14 * sheet.imageIds[0] / 30;
            // The starting lane position is four times the lane's stage cell. updateKind steers
            // toward the same target.
            posX = RoadRenderer.stageCells[params[2]][0] << 2;
            if (Game.playMode == 1) {
                // The shift applies to the whole sum, since + binds tighter than <<: start depth
                // is (player Z + 112872 + projectionDepth) << (4 - variant) in play mode 1 and << (9 -
                // variant) otherwise, so variant must stay at or below 4 in play mode 1.
                posZ = Game.player.posZ + 12800 + 100072 + RoadRenderer.projectionDepth << 4 - variant;
                energy /= 2;
            } else {
                posZ = Game.player.posZ + 12800 + 100072 + RoadRenderer.projectionDepth << 9 - variant;
            }
            // The variant is kept in startX so that the leader's marker frame can be looked up
            // later.
            startX = variant;
            params[6] = 1;
            params[8] = 0;
            this.targetState = -1;
        } else if (kind == 1) {
            params[3] = 5;
            // Player limits come from the row of the current trackId and are written to static
            // fields, so only one player set exists at a time.
            topSpeed = (Game.data[65 * Game.trackId + 5 + Game.data[65 * Game.trackId + 4] * 5 + 1] & 0xFF) << 10;
            gravity = Game.data[65 * Game.trackId + 49] & 0xFF;
            maxHealth = Game.data[65 * Game.trackId + 50] & 0xFF;
            health = maxHealth;
            animLength = 14 * sheet.imageIds[0] / 30;
        } else if (kind == 12) {
            params[0] = configValues[0];
            posX = configValues[3];
            animLength = sheet.imageIds[0] * 14 / 30;
            setFrame(configValues[2]);
        } else if (this.kind == 11) {
            params[0] = 11;
            animLength = sheet.imageIds[0] * 14 / 30;
        } else if (this.kind == 5 || this.kind == 10) {
            System.out.println("Car/copter added");
            if (this.kind == 5) {
                Game.playSound(4, 1, 100, 1);
            } else {
                Game.playSound(14, 1, 100, 1);
            }
            phaseTicks = 0;
            hitCount = 0;
            trailColor = 0;
            trailLen = 0;
            animLength = 14 * sheet.imageIds[0] / 30;
        } else if (this.kind == 2 || kind == 3) {
            animLength = sheet.imageIds[0] * 14 / 30;
        }
    }

    /**
     * n is the steering direction -1, 0 or 1, and speedArg is the forward speed. The method
     * updates velocity and boost and moves posX by lastInput. It does nothing below speed 256 or
     * with flag 0x20000.
     */
    public void applyThrust(int n, int n2) {
        if (speed < 256) {
            return;
        }
        if ((flags & 0x20000) != 0) {
            return;
        }
        // With no input, velocity moves toward 0 by the byte at offset 44, stopping at 0 rather
        // than crossing it. For example, 5 less a step of 8 gives -3, whose sign differs, so
        // velocity becomes 0. Active boost skips this decay.
        if (n == 0) {
            if (velocity == 0) {
                return;
            }
            if ((flags & 0x100000) == 0) {
                tmpX = velocity > 0 ? 1 : (velocity < 0 ? -1 : 0);
                if ((velocity - tmpX * Game.data[65 * Game.trackId + 44] > 0 ? 1 : (velocity - tmpX * Game.data[65 * Game.trackId + 44] < 0 ? -1 : 0)) != tmpX) {
                    velocity = 0;
                } else {
                    velocity -= tmpX * Game.data[65 * Game.trackId + 44];
                }
            }
        } else if (lastInput == 0 || n == (lastInput > 0 ? 1 : (lastInput < 0 ? -1 : 0))) {
            // Charging happens only when bit 0x80000 is set without 0x100000. A full charge
            // switches to the active state and is clamped to the maximum.
            if ((flags & 0x180000) == 0x80000) {
                boost += Game.data[65 * Game.trackId + 45];
                if (boost >= (Game.data[65 * Game.trackId + 47] & 0xFF)) {
                    flags |= 0x100000;
                    boost = Game.data[65 * Game.trackId + 47] & 0xFF;
                }
            }
            velocity += Game.data[65 * Game.trackId + 43] * n;
            // Going past 240 either way sets velocity to 240 times n.
            if (Math.abs(velocity) > 240) {
                velocity = n * 240;
            }
        } else if ((flags & 0x180000) != 0) {
            if ((flags & 0x100) != 0) {
                boost -= Game.data[65 * Game.trackId + 45];
            } else {
                boost -= Game.data[65 * Game.trackId + 45] >> 1;
            }
            if (boost <= 0) {
                boost = 0;
                flags &= 0xFFE7FFFF;
            }
        } else {
            velocity += Game.data[65 * Game.trackId + 44] * n;
        }
        // For example, velocity 240, a factor of 4 and speed 25600 give 240·4·100 >> 14 = 5.
        lastInput = velocity * Game.data[65 * Game.trackId + 5 + Game.variantIndex * 5 + 4] * (n2 >> 8) >> 14;
        tmpX = posX;
        if ((flags & 0x100000) != 0) {
            // Active boost adds lastInput·boost·byte48/(max << 6). With a full boost and byte 48
            // equal to 64, a step of 5 becomes 10.
            posX += lastInput + lastInput * boost * (Game.data[65 * Game.trackId + 48] & 0xFF) / ((Game.data[65 * Game.trackId + 47] & 0xFF) << 6);
        } else {
            posX += lastInput;
        }
        // Only the active state without charging drains boost each tick.
        if ((flags & 0x180000) == 0x100000) {
            if ((flags & 0x100) != 0) {
                boost -= Game.data[65 * Game.trackId + 46] << 1;
            } else {
                boost -= Game.data[65 * Game.trackId + 46];
            }
            if (boost <= 0) {
                boost = 0;
                flags &= 0xFFEFFFFF;
            }
        } else if ((flags & 0x180000) == 0 && boost != 0) {
            boost = 0;
        }
    }

    /**
     * Advances this sprite by one tick according to kind. The kind 4 obstacle scan starts at index
     * n + 1 of Game.sceneObjects. The player branch also moves the camera and handles the track
     * wrap.
     */
    public void updateKind(int n) {
        switch (kind) {
            case 2: {
                posZ += speed + Game.player.speed * 2 / 3;
                if (params[1] != 0) {
                    posZ += params[1];
                    // Impulses halve each tick. Shifting -1 right stays -1, so it is zeroed
                    // explicitly. For example, -5 goes to -3, -2, -1 and then 0.
                    params[1] >>= 1;
                    if (params[1] == -1) {
                        params[1] = 0;
                    }
                }
                if (params[0] != 0) {
                    posX += params[0];
                    params[0] = params[0] >> 1;
                    if (params[0] == -1) {
                        params[0] = 0;
                    }
                }
                // Sprites behind the finish-line reference by more than 256, or more than projectionDepth
                // << 11 ahead, are recycled.
                if (posZ < Game.finishLine.posZ - 256 || posZ > Game.finishLine.posZ + (RoadRenderer.projectionDepth << 11)) {
                    Game.recycle(this);
                    break;
                }
                break;
            }
            case 3: {
                tmpX = speed + Game.player.speed / 2;
                // The forward step is capped at -1, so kind 3 always drifts back by at least 1 per
                // tick.
                if (tmpX > -1) {
                    tmpX = -1;
                }
                posZ += tmpX;
                if (params[1] != 0) {
                    posZ += params[1];
                    params[1] >>= 1;
                    if (params[1] == -1) {
                        params[1] = 0;
                    }
                }
                if (params[0] != 0) {
                    posX += params[0];
                    params[0] = params[0] >> 1;
                    if (params[0] == -1) {
                        params[0] = 0;
                    }
                }
                if (posZ < Game.finishLine.posZ - 256 || posZ > Game.finishLine.posZ + (RoadRenderer.projectionDepth << 11)) {
                    Game.recycle(this);
                    break;
                }
                break;
            }
            // The kind 4 speed offset in params[8] is a running average: adding a target and
            // halving moves it halfway there each tick. The bonusBytes entry chosen depends on the
            // player's boost and on the player's energy compared with this sprite's energy.
            case 4: {
                if (Game.player.params[2] != 0) {
                    params[8] += Game.player.speed * RoadRenderer.bonusBytes[0] >> 8;
                    params[8] >>= 1;
                } else if (Game.player.energy > energy >> 1 && Game.player.energy < energy) {
                    params[8] += Game.player.speed * RoadRenderer.bonusBytes[2] >> 8;
                    params[8] >>= 1;
                } else if (Game.player.energy <= energy) {
                    params[8] += Game.player.speed * RoadRenderer.bonusBytes[3] >> 8;
                    params[8] >>= 1;
                } else if (posZ < Game.player.posZ && Game.player.energy > energy) {
                    params[8] += Game.player.speed * RoadRenderer.bonusBytes[1] >> 8;
                    params[8] >>= 1;
                } else {
                    params[8] >>= 1;
                }
                // With Game.lockout at 0, a negative offset is halved once more.
                if (Game.lockout == 0 && params[8] < 0) {
                    params[8] >>= 1;
                }
                // While the player has flag 0x400000, every kind 4 sprite except the leader copies
                // the player's speed.
                if ((Game.player.flags & 0x400000) != 0 && Game.leader != this) {
                    speed = Game.player.speed;
                } else if (Game.player.params[2] == 0 && posZ - Game.player.posZ + 51200 < RoadRenderer.projectionDepth << 8) {
                    // Close behind the player the speed offset is scaled by the gap over projectionDepth*2,
                    // so the sprite speeds up less the nearer it gets.
                    speed = Game.player.speed + (params[8] >> 8) * Math.abs(posZ - Game.player.posZ + 51200) / (RoadRenderer.projectionDepth << 1);
                } else {
                    speed = Game.player.speed + params[8];
                }
                // Below half of the player's topSpeed, gear steps 0 and 1 accelerate by params[5]
                // and move up a record once speed passes that record's threshold. From step 2 on,
                // speed jumps to 88% of half of topSpeed.
                if (speed < topSpeed >> 1) {
                    if (params[6] >= 2) {
                        speed = topSpeed * 88 / 100 >> 1;
                    } else {
                        tmpX = params[4] * 65 + 5;
                        if (speed > (Game.data[tmpX + params[6] * 5 + 1] & 0xFF) << 10) {
                            ++params[6];
                            params[5] = (Game.data[tmpX + params[6] * 5 + 0] & 0xFF) << 5;
                        }
                        speed += params[5];
                    }
                }
                // At the road edge, kind 4 loses 1/16 of its speed and pulls its next lane-change
                // depth closer by its speed.
                if (Math.abs(posX) >= RoadRenderer.roadEdge - 3) {
                    params[3] -= speed;
                    speed -= speed >> 4;
                }
                if (speed > params[7]) {
                    speed = params[7];
                }
                posZ += speed;
                if (params[1] != 0) {
                    score += params[1];
                    params[1] >>= 1;
                    if (params[1] == -1) {
                        params[1] = 0;
                    }
                }
                if (params[0] != 0) {
                    posX += params[0];
                    // The impulse loses a quarter per tick and is zeroed between -1 and 3, which
                    // clears flag 0x40000. For example, 20 goes 15, 12, 9, 7, 6, 5, 4, 3 and then
                    // 0.
                    params[0] -= params[0] >> 2;
                    if (params[0] >= -1 && params[0] < 4) {
                        params[0] = 0;
                    }
                    if (params[0] == 0) {
                        flags &= 0xFFFBFFFF;
                    }
                }
                // look ahead for an obstacle in the current lane and change lanes to avoid it
                tmpY = 4095;
                tmpZ = RoadRenderer.stageCells[params[2]][0] << 2;
                // tmpDistSq is loaded with the lane here but is not read again in this branch.
                tmpDistSq = params[2];
                for (tmpX = n + 1; tmpX < Game.sceneCount && Game.sceneObjects[tmpX].posZ - posZ <= 512000; ++tmpX) {
                    // An object ahead placed exactly in this lane triggers a lane change. The
                    // nearest lateral position recorded so far, quartered, selects the stage cell
                    // to move away from.
                    if (Game.sceneObjects[tmpX].posZ - posZ > 0 && Game.sceneObjects[tmpX].posX == tmpZ) {
                        tmpY >>= 2;
                        for (tmpX = 0; tmpX < RoadRenderer.stageSymbolCount; ++tmpX) {
                            if (Math.abs(RoadRenderer.stageCells[tmpX][0] - tmpY) >= 2) continue;
                            if (params[2] < tmpX) {
                                --params[2];
                                if (params[2] < RoadRenderer.spriteData[variant * 7 + 4]) {
                                    params[2] = RoadRenderer.spriteData[variant * 7 + 4] + 1;
                                }
                            } else if (params[2] >= tmpX) {
                                ++params[2];
                                if (params[2] > RoadRenderer.spriteData[variant * 7 + 5]) {
                                    params[2] = RoadRenderer.spriteData[variant * 7 + 5] - 1;
                                }
                            }
                            break;
                        }
                        // If no stage cell lies within 2, the lane moves randomly. Java's % can
                        // return -1, 0 or 1, and 0 is changed to 1.
                        if (tmpX == RoadRenderer.stageSymbolCount) {
                            tmpX = Game.random.nextInt() % 2;
                            if (tmpX == 0) {
                                tmpX = 1;
                            }
                            params[2] += tmpX;
                            // Going below the low bound puts the lane at bound + 1, and going
                            // above the high bound puts it at bound - 1.
                            if (params[2] < RoadRenderer.spriteData[variant * 7 + 4]) {
                                params[2] = RoadRenderer.spriteData[variant * 7 + 4] + 1;
                            }
                            if (params[2] > RoadRenderer.spriteData[variant * 7 + 5]) {
                                params[2] = RoadRenderer.spriteData[variant * 7 + 5] - 1;
                            }
                        }
                        break;
                    }
                    // Keeps in tmpY the lateral position closest to this lane among objects ahead.
                    if (Math.abs(tmpY - tmpZ) <= Math.abs(Game.sceneObjects[tmpX].posX - tmpZ)) continue;
                    tmpY = Game.sceneObjects[tmpX].posX;
                }
                if (posZ > params[3]) {
                    // The next lane change is due after four times the gap to the player plus a
                    // random 0 to 65535. Each change moves the lane by -1, 0 or 1.
                    params[3] = posZ + (Math.abs(posZ - Game.player.posZ) << 2) + (Game.random.nextInt() & 0xFFFF);
                    tmpX = Game.random.nextInt() % 2;
                    params[2] += tmpX;
                    if (params[2] < RoadRenderer.spriteData[variant * 7 + 4]) {
                        params[2] = RoadRenderer.spriteData[variant * 7 + 4] + 1;
                    }
                    if (params[2] > RoadRenderer.spriteData[variant * 7 + 5]) {
                        params[2] = RoadRenderer.spriteData[variant * 7 + 5] - 1;
                    }
                }
                if ((flags & 0x40000) != 0) {
                    // posX moves toward four times the lane's stage cell: an eighth of the gap
                    // with flag 0x40000, half of it otherwise. For example, cell 20 from posX 0
                    // moves by (20 - 0) >> 1 = 10.
                    posX += RoadRenderer.stageCells[params[2]][0] - (posX >> 2) >> 3;
                } else {
                    posX += RoadRenderer.stageCells[params[2]][0] - (posX >> 2) >> 1;
                }
                // Reaching the edge while targetState is -1 stops the sprite, scores, and starts
                // the 30-tick countdown. The check is not repeated until the countdown is back at
                // -1.
                if (Math.abs(posX) >= RoadRenderer.roadEdge - 3 && this.targetState == -1) {
                    this.targetState = 30;
                    speed = 0;
                    ++Game.counters[1];
                    Game.totalScore += (Game.bonus ? 5000 : 2500);
                    Game.points += 50;
                    Game.scoreChanged = true;
                    Game.announce(31, 12);
                    Game.pendingColor = 11527664;
                    Game.hint = 1;
                }
                if (this.targetState >= 0) {
                    --this.targetState;
                    break;
                }
                break;
            }
            case 6: 
            case 8: {
                if (params[1] != 0) {
                    posZ += params[1];
                    // Impulses lose 1/16 per tick and are zeroed once they fall between -1 and 15.
                    params[1] -= params[1] >> 4;
                    if (params[1] >= -1 && params[1] < 16) {
                        params[1] = 0;
                    }
                }
                if (params[0] != 0) {
                    posX += params[0];
                    params[0] -= params[0] >> 4;
                    if (params[0] >= -1 && params[0] < 16) {
                        params[0] = 0;
                    }
                }
                if (posZ < Game.finishLine.posZ - 256 || posZ > Game.finishLine.posZ + (RoadRenderer.projectionDepth << 11)) {
                    Game.recycle(this);
                    break;
                }
                break;
            }
            case 9: {
                if (posZ < Game.finishLine.posZ || posZ > Game.finishLine.posZ + (RoadRenderer.projectionDepth << 11)) {
                    Game.recycle(this);
                    break;
                }
                break;
            }
            case 1: {
                // The player branch: speed control, track wrap, steering, curve drift, scoring,
                // energy, health and recovery. doubleTapped is true only during the tick in which
                // a second press landed.
                doubleTapped = false;
                if ((flags & 0x4020000) == 0) {
                    // With flag 0x2000000, which kind 10 sets, speed halves each tick. Once it
                    // reaches 0, alertCode 18 is raised.
                    if ((flags & 0x2000000) != 0) {
                        if (speed > 0) {
                            speed /= 2;
                        } else {
                            Game.alertCode = 18;
                        }
                    } else {
                        if (speed > topSpeed >> 4) {
                            // These inputs start charging (0x80000 and 0x400) and cancel boost
                            // ticks.
                            if ((flags & 0x180000) == 0 && (Game.input & 0x14500) != 0) {
                                this.params[2] = 0;
                                Game.dirty = true;
                                flags |= 0x80400;
                            }
                            // A press inside the 5-tick window that matches wingMask adds 0x800000
                            // to charging and closes the window.
                            if (wingTimer > 0) {
                                --wingTimer;
                                if ((flags & 0x180000) == 0 && (Game.input & wingMask) != 0) {
                                    this.params[2] = 0;
                                    Game.dirty = true;
                                    flags |= 0x880400;
                                    wingTimer = 0;
                                    doubleTapped = true;
                                }
                            } else if ((Game.input & 0x8002) != 0) {
                                wingTimer = 5;
                                wingMask = 10252;
                            } else if ((Game.input & 0x280C) != 0) {
                                wingTimer = 5;
                                wingMask = Game.input;
                            } else if ((flags & 0x80000) != 0 && (Game.inputHeld & (wingMask | 0x100 | 0x400 | 0x4000 | 0x10000)) != 0) {
                                if ((flags & 0x800000) != 0) {
                                    flags &= 0xFF7FFFFF;
                                }
                                flags &= 0xFFF7FFFF;
                            }
                        }
                        // While throttle is not -1, the player brakes. Braking takes brakeLevel
                        // times byte 40 off the target speed and twice that off the speed, floored
                        // at 0, and sets flag 0x10000 for the braking frames.
                        if (Game.throttle != -1) {
                            if (brakeLevel < 64) {
                                brakeLevel += 4;
                            }
                            flags |= 0x10000;
                            this.params[1] -= brakeLevel * Game.data[65 * Game.trackId + 40];
                            if (this.params[1] < 0) {
                                this.params[1] = 0;
                            }
                            speed -= brakeLevel * Game.data[65 * Game.trackId + 40] << 1;
                            if (speed < 0) {
                                speed = 0;
                            }
                        } else {
                            flags &= 0xFFFEFFFF;
                            acceleration = (Game.data[65 * Game.trackId + 5 + Game.variantIndex * 5] & 0xFF) << 5;
                            // The boost button spends one charge only when no boost is running.
                            if ((Game.input & 0x1211) != 0 && this.params[3] != 0 && this.params[2] == 0) {
                                Game.playSound(13, 1, 100, 1);
                                if (this.params[3] != 0) {
                                    --this.params[3];
                                }
                                ++this.params[2];
                                Game.dirty = true;
                            }
                            // A boost lasts from tick 1 to 30. It adds 256 score per tick, sets
                            // flag 0x200 for particles, and raises the target by twice the
                            // acceleration, up to 6/5 of topSpeed.
                            if (this.params[2] != 0) {
                                this.score += 256;
                                flags |= 0x200;
                                ++this.params[2];
                                if (this.params[2] > 30) {
                                    this.params[2] = 0;
                                }
                                this.params[1] += acceleration * 2;
                                speed += acceleration;
                                if (this.params[1] > topSpeed * 6 / 5) {
                                    this.params[1] = topSpeed * 6 / 5;
                                }
                                Game.dirty = true;
                            } else {
                                this.params[1] += acceleration;
                                if (this.params[1] > topSpeed) {
                                    this.params[1] = topSpeed;
                                }
                            }
                            // A press of 0x1C002 cancels the boost and brakes the target. The
                            // sound plays only when the target is not floored at 0.
                            if ((Game.pressed & 0x1C002) != 0) {
                                this.params[2] = 0;
                                Game.dirty = true;
                                if (brakeLevel < 64) {
                                    brakeLevel += 4;
                                }
                                flags |= 0x10000;
                                this.params[1] -= brakeLevel * Game.data[65 * Game.trackId + 40];
                                if (this.params[1] < 0) {
                                    this.params[1] = 0;
                                } else {
                                    Game.playSound(12, 1, 100, 1);
                                }
                            } else if (brakeLevel > 0) {
                                brakeLevel -= 8;
                            }
                            // Speed rises by the acceleration toward the target and falls by byte
                            // 40 shifted left by 4 when above it.
                            if (speed < this.params[1]) {
                                speed += acceleration;
                            }
                        }
                        if (speed > this.params[1]) {
                            speed -= Game.data[65 * Game.trackId + 40] << 4;
                        }
                        if (speed < 0) {
                            speed = 0;
                        }
                    }
                }
                // tmpY is the track length, the last segment distance shifted left by 8. When the
                // look-ahead point crosses it during this tick, a kind 9 marker from sheet 27 is
                // registered at that depth.
                tmpX = posZ + (RoadRenderer.projectionDepth << 11);
                tmpY = RoadRenderer.segmentDistances[RoadRenderer.segmentDistances.length - 1] << 8;
                if (tmpX < tmpY && tmpX + speed > tmpY) {
                    spawned = new Sprite(Game.sheets[27], 9, null, true);
                    spawned.setFrame(4);
                    spawned.posX = 0;
                    spawned.posY += 10;
                    spawned.posZ = tmpX;
                }
                posZ += speed;
                // passed the end of the track: shift everything back to the start
                if (posZ > tmpY) {
                    RoadRenderer.trackOffset = 0;
                    Game.trackWrapped = true;
                    tmpX = 0;
                    while (tmpX < Game.spriteCount) {
                        Game.sprites[tmpX].posZ -= tmpY;
                        if (Game.sprites[tmpX].kind == 4) {
                            Game.sprites[tmpX].params[3] = 0;
                        }
                        ++tmpX;
                    }
                    Game.track.markerCount = 0;
                    RoadRenderer.segmentCursor = 0;
                    RoadRenderer.curveCursor = 0;
                    RoadRenderer.spriteCursor = 0;
                    RoadRenderer.rowCounter = 0;
                    tmpZ = 0;
                    while (tmpZ < RoadRenderer.spriteVisible.length) {
                        if (RoadRenderer.spriteInfo[tmpZ * 5 + 0] != 2) {
                            RoadRenderer.spriteVisible[tmpZ] = false;
                        }
                        ++tmpZ;
                    }
                }
                if (this.params[0] != 0) {
                    posX += this.params[0];
                    this.params[0] = this.params[0] >> 1;
                    if (this.params[0] == -1) {
                        this.params[0] = 0;
                    }
                }
                // Pressed masks pick the steering direction. applyThrust also runs with 0 so that
                // velocity decays.
                if ((flags & 0x20000) == 0) {
                    if ((Game.pressed & 0x4904) != 0) {
                        applyThrust(1, speed);
                    } else if ((Game.pressed & 0x12408) != 0) {
                        applyThrust(-1, speed);
                    } else {
                        applyThrust(0, speed);
                    }
                }
                tmpY = RoadRenderer.curveValues[RoadRenderer.curveCursor];
                // The curve is scaled to 82% and clamped to ±256, then looked up in a sine table
                // of 1024 entries. For example, a curve of 0 reads index 768.
                tmpY *= 82;
                tmpY /= 100;
                if (Math.abs(tmpY) > 256) {
                    tmpY = 256 * (tmpY > 0 ? 1 : (tmpY < 0 ? -1 : 0));
                }
                tmpZ = (speed >> 8) * Game.sineTables[2][tmpY - 256 & 0x3FF] / 32767 >> 2;
                if (brakeLevel > 0) {
                    // Braking cuts the drift by brakeLevel/128, so a level of 64 halves it.
                    tmpZ -= tmpZ * brakeLevel >> 7;
                }
                // Curve drift pulls the player
                // sideways and takes a little depth proportional to lateral offset.
                posZ -= tmpZ * posX * (speed >> 8) >> 9;
                posX += tmpZ;
                if ((flags & 0x20000) == 0 && lastInput != 0) {
                    // When steering on a curve with the leader more than 511 units ahead, the
                    // margin of the lateral step over the drift scores (margin + 10)·speed >> 8.
                    // Below a margin of -10, score is added only at low velocity.
                    tmpZ = Math.abs(lastInput) - Math.abs(tmpZ);
                    if (tmpY != 0 && Game.leader != null && Game.leader.posZ - posZ >> 8 > 511) {
                        if (tmpZ > -10) {
                            score += (tmpZ - -10) * speed >> 8;
                        } else if (Math.abs(velocity) <= 60) {
                            score -= -10 * speed >> 7;
                        }
                    }
                } else {
                    // Without steering, score grows with curve strength: (|curve| + 10)·speed >>
                    // 9.
                    score += (Math.abs(RoadRenderer.curveValues[RoadRenderer.curveCursor]) - -10) * speed >> 9;
                }
                // Within 96 of the edge, energy rises on left-turning curves while on the left
                // side, and falls by a quarter rate otherwise.
                if (Math.abs(posX) >= RoadRenderer.roadEdge - 96) {
                    if (RoadRenderer.curveValues[RoadRenderer.curveCursor] < 0 && posX < 0) {
                        energy += RoadRenderer.bonusValues[2];
                    } else {
                        energy -= RoadRenderer.bonusValues[2] / 4;
                    }
                }
                // Off the road the player gets flag 0x100 when speed is above 256, drops 0x800000,
                // and loses 1/16 of speed per tick, down to a quarter of the target unless
                // overtaking. Health falls by 4 unless already crashed.
                if (Math.abs(posX) >= RoadRenderer.roadEdge) {
                    if (speed > 256) {
                        flags |= 0x100;
                    }
                    flags &= 0xFF7FFFFF;
                    energy += RoadRenderer.bonusValues[1];
                    // Flag 0x200000 marks an off-road tick, which skips the energy drain below and
                    // is then cleared.
                    flags |= 0x200000;
                    posX += lastInput >> 1;
                    speed -= speed >> 4;
                    if (!overtaking && speed < this.params[1] / 4) {
                        speed = this.params[1] / 4;
                    }
                    if ((flags & 0x4000000) == 0) {
                        health -= 4;
                    }
                }
                if (speed < 0) {
                    speed = 0;
                }
                if (Math.abs(posX) > RoadRenderer.roadEdge + 10) {
                    posX = (RoadRenderer.roadEdge + 10) * (posX > 0 ? 1 : (posX < 0 ? -1 : 0));
                }
                // The camera follows the player's lateral position and depth.
                RoadRenderer.camOffset = posX;
                RoadRenderer.cameraPos = posZ;
                if (energy > 4096) {
                    energy = 4096;
                }
                if ((flags & 0x200000) == 0) {
                    if (energy > RoadRenderer.bonusValues[5]) {
                        energy -= RoadRenderer.bonusValues[5];
                    } else {
                        energy = 0;
                    }
                } else {
                    flags &= 0xFFDFFFFF;
                }
                if (score < 0) {
                    score = 0;
                }
                // For example, speed 128000 gives 250, inside the lower band. 26 consecutive ticks
                // in a band give its award and restart the count.
                tmpX = speed >> 9;
                if (tmpX > 200) {
                    if (tmpX < 300) {
                        ++speedBonusTicks;
                        topSpeedBonusTicks = 0;
                        if (speedBonusTicks > 25) {
                            speedBonusTicks = 0;
                            ++Game.counters[4];
                            Game.totalScore += (Game.bonus ? 200 : 100);
                            Game.points += 15;
                            Game.scoreChanged = true;
                            Game.announce(39, 12);
                        }
                    } else {
                        speedBonusTicks = 0;
                        ++topSpeedBonusTicks;
                        if (topSpeedBonusTicks > 25) {
                            topSpeedBonusTicks = 0;
                            ++Game.counters[5];
                            Game.totalScore += (Game.bonus ? 400 : 200);
                            Game.points += 25;
                            Game.scoreChanged = true;
                            Game.announce(41, 12);
                        }
                    }
                } else {
                    speedBonusTicks = 0;
                    topSpeedBonusTicks = 0;
                }
                // At 0 health the player is flagged as crashed with 0x4000000. The message is set
                // only on the tick the flag first appears.
                if (health <= 0) {
                    energy += RoadRenderer.bonusValues[4];
                    boost = 0;
                    if ((flags & 0x4000000) == 0) {
                        Game.pendingMessage = null;
                        Game.messageText = new String(Game.texts[30]);
                        Game.messageTimer = 20;
                    }
                    flags |= 0x4000000;
                }
                // Health regenerates at one rate normally and another while crashed. The break
                // skips recovery until health is back at maxHealth.
                if (health < maxHealth) {
                    if ((flags & 0x4000000) == 0) {
                        health += Game.data[65 * Game.trackId + 51];
                        break;
                    }
                    health += Game.data[65 * Game.trackId + 52];
                    break;
                }
                // Recovery recentres the player, sets speed to 256, clears steering and boost
                // bits, and starts 20 blink ticks.
                if ((flags & 0x4000000) != 0) {
                    posX = 0;
                    stunTimer = 20;
                    flags &= 0xFBFFFFFF;
                    speed = 256;
                    lastInput = 0;
                    this.params[0] = 0;
                    flags &= 0xFFE7FFFF;
                }
                break;
            }
            case 5: {
                // Past 100 ticks in any active phase, kind 5 is sent to its leaving phase.
                ++phaseTicks;
                if (phase < 98 && phaseTicks > 100) {
                    setFrame(1);
                    phase = 98;
                    pendingTurn = -1536;
                }
                switch (phase) {
                    case 0: {
                        setFrame(0);
                        sheet.selectAnim(0);
                        // speed here holds the depth gap ahead of the player, not forward motion.
                        // The sprite is placed at the player's depth plus 12800 plus speed.
                        speed = 17920;
                        posX = 0;
                        posY = 0;
                        posZ = Game.player.posZ + 12800 + speed;
                        baseline = 0;
                        phaseTicks = 0;
                        phase = 1;
                        break;
                    }
                    case 1: {
                        posX = 0;
                        posY = 0;
                        baseline = 0;
                        posZ = Game.player.posZ + 12800 + speed;
                        if (Game.player.params[2] != 0) {
                            pendingTurn = -20;
                            speed -= 1536;
                        }
                        if (speed > 64000) {
                            flags &= 0xFFFBFFFF;
                            this.params[0] = 0;
                            phase = 2;
                        } else if (pendingTurn == 0) {
                            // With no step pending, one step is queued each tick, so the gap grows
                            // by 1536 per tick. From 17920, it passes 64000 after 31 ticks and
                            // enters phase 2.
                            pendingTurn = 1;
                        }
                        if (pendingTurn > 0) {
                            --pendingTurn;
                            speed += 1536;
                        } else if (pendingTurn < 0) {
                            ++pendingTurn;
                            speed -= 1536;
                        }
                        // A boosting player forces a backward step and 5 pending ones. A gap below
                        // 17920 ends at phase 99.
                        if (Game.player.params[2] != 0) {
                            pendingTurn = -5;
                            speed -= 1536;
                        }
                        if (speed > 94720) {
                            speed = 94720;
                            break;
                        }
                        if (speed >= 17920) break;
                        speed = 17920;
                        phase = 99;
                        break;
                    }
                    case 2: {
                        overtaking = true;
                        // An off-road player loses a quarter of its speed per tick. Once the
                        // player's speed over 512 is 20 or less, kind 5 leaves with alertCode 19.
                        if (Math.abs(Game.player.posX) >= RoadRenderer.roadEdge) {
                            Game.player.speed *= 6;
                            Game.player.speed /= 8;
                        }
                        if (Game.player.speed / 512 <= 20) {
                            setFrame(1);
                            Game.alertCode = 19;
                            phase = 98;
                            pendingTurn = -1536;
                            break;
                        }
                        // Without flag 0x40000, turnRate moves by 5 toward the player. With it, an
                        // impulse sets turnRate to a third of the impulse and then decays by 7/8
                        // per tick, clearing the flag at 0. turnRate is kept within ±25.
                        if ((flags & 0x40000) == 0) {
                            if (posX < Game.player.posX) {
                                turnRate += 5;
                            } else if (posX > Game.player.posX) {
                                turnRate -= 5;
                            }
                        } else if (this.params[0] != 0) {
                            turnRate = this.params[0] / 3;
                            this.params[0] = 0;
                        } else {
                            turnRate *= 7;
                            turnRate /= 8;
                            if (turnRate == 0) {
                                flags &= 0xFFFBFFFF;
                            }
                        }
                        if (turnRate > 25) {
                            turnRate = 25;
                        } else if (turnRate < -25) {
                            turnRate = -25;
                        }
                        posX += turnRate;
                        if (Math.abs(posX) >= RoadRenderer.roadEdge - 5) {
                            if (posX < 0) {
                                ++turnRate;
                            } else {
                                turnRate -= 2;
                            }
                        }
                        posY = 0;
                        baseline = 0;
                        // Player boost pulls the gap back and player braking pushes it forward.
                        // pendingTurn leans toward keeping the gap near 64000, within ±10 steps of
                        // 256 each.
                        if (Game.player.params[2] != 0) {
                            pendingTurn = -5;
                            speed -= 1536;
                        } else if ((Game.player.flags & 0x10000) != 0) {
                            pendingTurn = 0;
                            speed += 1536;
                        }
                        if (speed > 64000) {
                            --pendingTurn;
                        } else {
                            ++pendingTurn;
                        }
                        if (pendingTurn > 10) {
                            pendingTurn = 10;
                        } else if (pendingTurn < -10) {
                            pendingTurn = -10;
                        }
                        if (pendingTurn > 0) {
                            --pendingTurn;
                            speed += 256;
                            if (frameIndex != 0) {
                                setFrame(0);
                            }
                        } else if (pendingTurn < 0) {
                            ++pendingTurn;
                            speed -= 256;
                        }
                        if (speed > 94720) {
                            speed = 94720;
                            if (pendingTurn > 0) {
                                pendingTurn = 0;
                            }
                        } else if (speed < 17920) {
                            speed = 17920;
                            phase = 99;
                            ++Game.counters[0];
                            Game.totalScore += 5000;
                            Game.points += 200;
                            Game.scoreChanged = true;
                            Game.announce(37, 12);
                        }
                        posZ = Game.player.posZ + 12800 + speed;
                        // Passing roadEdge + 3 gives the award, and the sprite leaves through
                        // phase 98.
                        if (Math.abs(posX) >= RoadRenderer.roadEdge + 3) {
                            phase = 98;
                            pendingTurn = -1536;
                            setFrame(1);
                            ++Game.counters[0];
                            Game.totalScore += 5000;
                            Game.points += 200;
                            Game.scoreChanged = true;
                            Game.announce(37, 12);
                            break;
                        }
                        break;
                    }
                    case 98: {
                        // While leaving, posX eases one unit per tick toward 0 and the gap shrinks
                        // by 1536 per tick until it reaches 17920.
                        overtaking = false;
                        if (posX > 0) {
                            --posX;
                        } else if (posX < 0) {
                            ++posX;
                        }
                        posZ = Game.player.posZ + 12800 + speed;
                        speed -= 1536;
                        if (speed >= 17920) break;
                        speed = 17920;
                        phase = 99;
                        break;
                    }
                    case 99: {
                        // Recycling also clears Game.focus and the shared overtaking flag.
                        Game.recycle(this);
                        Game.focus = null;
                        overtaking = false;
                        Game.focusX = 0;
                        break;
                    }
                }
                break;
            }
            case 10: {
                ++phaseTicks;
                if (phase < 98) {
                    // After 300 ticks, kind 10 leaves, turning away according to its facing frame.
                    // With an opening ahead it switches to 50 or 51, depending on field 3 of the
                    // previous sprite table row.
                    if (phaseTicks > 300) {
                        if (frameIndex == 0) {
                            turnRate = 2;
                        } else {
                            turnRate = -2;
                        }
                        phase = 98;
                    } else if (RoadRenderer.openingAhead) {
                        // Reads the previous row entry, so spriteCursor must be at least 1 while
                        // RoadRenderer.openingAhead is set.
                        if (RoadRenderer.spriteTable[(RoadRenderer.spriteCursor - 1) * 6 + 3] < 350) {
                            phase = 50;
                        } else {
                            phase = 51;
                        }
                    }
                }
                switch (phase) {
                    case 0: {
                        setFrame(0);
                        // flags is replaced entirely. Bit 1 is the only bit kept.
                        flags = 1;
                        posX = 128;
                        baseline = 21;
                        posZ = Game.player.posZ + 25600 + 300;
                        speed = Game.player.speed;
                        turnRate = 2;
                        phaseTicks = 0;
                        hitCount = 0;
                        phase = 1;
                        overtaking = true;
                        trailLen = 0;
                        break;
                    }
                    case 1: {
                        posZ = Game.player.posZ + 25600 + 200;
                        if (velocity < 0) {
                            // Both velocity signs apply the same step, so posX follows only while
                            // velocity is non-zero. Multiplying by 13/16 then pulls it toward 0,
                            // so 32 becomes 26.
                            posX += (lastInput - trailLen) * 3 / 2;
                        } else if (velocity > 0) {
                            posX += (lastInput - trailLen) * 3 / 2;
                        }
                        trailLen = (trailLen + lastInput) / 2;
                        posX *= 13;
                        posX /= 16;
                        if (lastInput > 0) {
                            setFrame(0);
                        } else if (lastInput < 0) {
                            setFrame(1);
                        }
                        tmpY = 123 + (RoadRenderer.cameraY - Game.player.posY >> 8) - RoadRenderer.cameraHeight;
                        // The baseline descends 2 per tick until it is within 60 of the player's
                        // row, then phase 2 starts.
                        if (tmpY - baseline > 60) {
                            baseline += 2;
                        } else {
                            phase = 2;
                        }
                        if (Game.player.velocityY < 0) {
                            --baseline;
                        }
                        if (Game.player.params[2] != 0) {
                            baseline -= 5;
                        }
                        break;
                    }
                    case 2: {
                        posZ = Game.player.posZ + 25600 + 200;
                        if (velocity < 0) {
                            posX += (lastInput - trailLen) / 2;
                        } else if (velocity > 0) {
                            posX += (lastInput - trailLen) / 2;
                        }
                        trailLen = (trailLen + lastInput) / 2;
                        posX *= 13;
                        posX /= 16;
                        if (lastInput > 0) {
                            setFrame(0);
                        } else if (lastInput < 0) {
                            setFrame(1);
                        }
                        // pendingTurn decays toward 0, gains the slope over 32, and is nudged so
                        // the baseline settles 60 above the player's row. The baseline is clamped
                        // between 90 and 44 above that row.
                        if (pendingTurn > 0) {
                            --pendingTurn;
                        } else if (pendingTurn < 0) {
                            ++pendingTurn;
                        }
                        pendingTurn += (RoadRenderer.segmentHeights[RoadRenderer.segmentCursor + 1] - RoadRenderer.segmentHeights[RoadRenderer.segmentCursor]) / 32;
                        tmpY = 123 + (RoadRenderer.cameraY - Game.player.posY >> 8) - RoadRenderer.cameraHeight;
                        if (baseline > tmpY - 60) {
                            --pendingTurn;
                        } else if (baseline < tmpY - 60) {
                            pendingTurn += 2;
                        }
                        if (Game.player.velocityY < 0) {
                            --pendingTurn;
                        }
                        // Player boost lifts it by 10 per tick, to no higher than row 32.
                        if (Game.player.params[2] != 0) {
                            baseline -= 10;
                            pendingTurn = 0;
                            if (baseline < 32) {
                                baseline = 32;
                            }
                        } else {
                            baseline += pendingTurn;
                            if (baseline > tmpY - 44) {
                                baseline = tmpY - 44;
                                pendingTurn = 0;
                            } else if (baseline < tmpY - 90) {
                                baseline = tmpY - 90;
                                pendingTurn = 0;
                            }
                        }
                        // hitCount counts consecutive ticks low and centred, and any other tick
                        // resets it. Past 21 it sets the player's flag 0x2000000 and leaves. From
                        // 4 ticks up, each band of four sets a different trailColor for the line
                        // drawn in chase.
                        if (baseline > tmpY - 75 && Math.abs(posX) < 2) {
                            ++hitCount;
                            if (hitCount > 21) {
                                if ((Game.player.flags & 0x2000000) == 0) {
                                    Game.player.flags |= 0x2000000;
                                }
                                phase = 98;
                                if (frameIndex == 0) {
                                    turnRate = -2;
                                } else {
                                    turnRate = 2;
                                }
                            } else if (hitCount > 16) {
                                trailColor = 16777215;
                            } else if (hitCount > 12) {
                                trailColor = 16711680;
                            } else if (hitCount > 8) {
                                trailColor = 16744192;
                            } else if (hitCount > 4) {
                                trailColor = 16776960;
                            } else {
                                trailColor = 65280;
                            }
                        } else {
                            hitCount = 0;
                        }
                        break;
                    }
                    case 50: {
                        hitCount = 0;
                        if (velocity < 0) {
                            posX += lastInput - trailLen;
                        } else if (velocity > 0) {
                            posX += lastInput - trailLen;
                        }
                        trailLen = (trailLen + lastInput) / 2;
                        posX *= 13;
                        posX /= 16;
                        if (lastInput > 0) {
                            setFrame(0);
                        } else if (lastInput < 0) {
                            setFrame(1);
                        }
                        // Phase 50 drops the baseline toward row 21, and phase 51 raises it toward
                        // 28 above the player's row. Each returns to phase 1 or 2 once no opening
                        // is ahead.
                        if (baseline > 21) {
                            baseline -= 5;
                        }
                        posZ = Game.player.posZ + 25600 + 200;
                        if (!RoadRenderer.openingAhead) {
                            phase = 1;
                        }
                        break;
                    }
                    case 51: {
                        hitCount = 0;
                        if (velocity < 0) {
                            posX += lastInput - trailLen;
                        } else if (velocity > 0) {
                            posX += lastInput - trailLen;
                        }
                        trailLen = (trailLen + lastInput) / 2;
                        posX *= 13;
                        posX /= 16;
                        if (lastInput > 0) {
                            setFrame(0);
                        } else if (lastInput < 0) {
                            setFrame(1);
                        }
                        baseline += 5;
                        tmpY = 123 + (RoadRenderer.cameraY - Game.player.posY >> 8) - RoadRenderer.cameraHeight;
                        if (baseline > tmpY - 28) {
                            baseline = tmpY - 28;
                        }
                        posZ = Game.player.posZ + 25600 + 200;
                        if (!RoadRenderer.openingAhead) {
                            phase = 2;
                        }
                        break;
                    }
                    case 98: {
                        overtaking = false;
                        hitCount = 0;
                        posZ = Game.player.posZ + 25600 + 200;
                        // While leaving, the sprite rises 3 rows per tick and drifts by turnRate
                        // until at row 21 or above.
                        if (baseline > 21) {
                            baseline -= 3;
                            posX += turnRate;
                            break;
                        }
                        phase = 99;
                        break;
                    }
                    case 99: {
                        Game.recycle(this);
                        Game.focus = null;
                        overtaking = false;
                        Game.focusX = 0;
                        break;
                    }
                }
                break;
            }
            case 11: {
                // Kinds 11 and 12 advance at 80% of the finish line's speed. Kind 11 gets 256
                // extra before it is recycled behind the finish line.
                posZ += Game.finishLine.speed * 80 / 100;
                if (posZ < Game.finishLine.posZ - 256) {
                    Game.recycle(this);
                    break;
                }
                break;
            }
            case 12: {
                posZ += Game.finishLine.speed * 80 / 100;
                if (posZ < Game.finishLine.posZ) {
                    Game.recycle(this);
                    break;
                }
                break;
            }
        }
    }

    /**
     * Called from chase for the player, with tmpX and tmpY at the player's screen position. The
     * first matching flag, checked in order from 0x2000000 down to 0x4000, picks the effect. The
     * particles are kind 7, unregistered, and handed to Game.spawn.
     */
    public void spawnParticles() {
        if ((flags & 0x2000000) != 0) {
            tmpX += Game.random.nextInt() % 1;
            tmpY += Game.random.nextInt() % 1;
            spawned = new Sprite(Game.sheets[30], 7, null, false);
            spawned.setFrame(0 + Game.animTick % 5);
            spawned.posX = tmpX;
            Game.sheets[30].selectAnim(0);
            spawned.posY = tmpY - 11;
            spawned.posZ = -1;
            Game.spawn(spawned);
        } else if ((flags & 0x200) != 0) {
            tmpX += Game.random.nextInt() % 1;
            tmpY += Game.random.nextInt() % 1;
            // Boost particles appear on even ticks, with the frame set by the sign of velocity >>
            // 5. On track 1 the sideways offset is dropped.
            if ((params[5] & 1) == 0) {
                spawned = new Sprite(Game.sheets[28], 7, null, false);
                int n = velocity >> 5;
                if (n == 0) {
                    spawned.setFrame(9);
                    spawned.posX = tmpX;
                } else if (n < 0) {
                    if (Game.trackId == 1) {
                        n = 0;
                    }
                    spawned.setFrame(12);
                    spawned.posX = tmpX + n / 2;
                } else {
                    if (Game.trackId == 1) {
                        n = 0;
                    }
                    spawned.setFrame(11);
                    spawned.posX = tmpX + n / 2;
                }
                spawned.posY = tmpY - 11 + 3;
                spawned.posZ = -1;
                Game.spawn(spawned);
            }
        } else if ((flags & 0x100) != 0) {
            Game.playSound(10, 1, 100, 1);
            // Off road, the draw bobs 2 rows on odd ticks and a particle appears every eighth
            // tick, framed by which side the player is on.
            tmpY += (params[5] & 1) << 1;
            if ((params[5] & 7) == 0) {
                spawned = new Sprite(Game.sheets[28], 7, null, false);
                if (posX < 0) {
                    spawned.setFrame(3);
                } else {
                    spawned.setFrame(2);
                }
                spawned.posX = tmpX;
                spawned.posY = tmpY - 11;
                spawned.posZ = -1;
                Game.spawn(spawned);
            }
        } else if ((flags & 0x1800) != 0) {
            Game.playSound(5, 1, 100, 1);
            // Bits 0x800 and 0x1000 each add a particle, 2 pixels right or left. Bit 0x2000 picks
            // the frame pair, and posZ 1 is used where the other effects use -1.
            tmpX += (params[5] & 1) << 1;
            if ((flags & 0x800) != 0) {
                spawned = new Sprite(Game.sheets[28], 7, null, false);
                if ((flags & 0x2000) != 0) {
                    spawned.setFrame(5);
                } else {
                    spawned.setFrame(6);
                }
                spawned.posX = tmpX + 2;
                spawned.posY = tmpY - 11 + 5;
                spawned.posZ = 1;
                Game.spawn(spawned);
            }
            if ((flags & 0x1000) != 0) {
                spawned = new Sprite(Game.sheets[28], 7, null, false);
                if ((flags & 0x2000) != 0) {
                    spawned.setFrame(7);
                } else {
                    spawned.setFrame(8);
                }
                spawned.posX = tmpX - 2;
                spawned.posY = tmpY - 11 + 5;
                spawned.posZ = 1;
                Game.spawn(spawned);
            }
        } else if ((flags & 0x400) != 0) {
            // The 0x400 effect shows only while charging. The frame depends on input bits 0x904.
            if ((flags & 0x80000) != 0) {
                spawned = new Sprite(Game.sheets[28], 7, null, false);
                if ((Game.input & 0x904) != 0) {
                    spawned.setFrame(0);
                } else {
                    spawned.setFrame(1);
                }
                spawned.posX = tmpX;
                spawned.posY = tmpY - 11;
                spawned.posZ = -1;
                Game.spawn(spawned);
            }
        } else if ((flags & 0x4000) != 0) {
            Game.playSound(8, 1, 100, 1);
            spawned = new Sprite(Game.sheets[28], 7, null, false);
            spawned.setFrame(15);
            spawned.posX = tmpX;
            spawned.posY = tmpY - 11;
            spawned.posZ = -1;
            Game.spawn(spawned);
        } else {
            // With no effect flag, the draw bobs one row every tmpZ ticks, where tmpZ is (topSpeed
            // - speed)/8191 with a minimum of 2. For example, a shortfall of 40960 bobs every 5th
            // tick.
            tmpZ = (topSpeed - speed) / 8191;
            if (tmpZ < 2) {
                tmpZ = 2;
            }
            if (params[5] % tmpZ == 0) {
                ++tmpY;
            }
        }
        // params[5] counts player draws and sets the timing of every effect above.
        ++params[5];
        // Clears bits 0x100 through 0x4000, so each effect flag lasts one draw unless updateKind
        // sets it again.
        flags &= 0xFFFF80FF;
    }
}
