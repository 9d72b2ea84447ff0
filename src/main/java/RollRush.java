/*
 * Runs a J2ME game's lifecycle one tick at a time. A staged loader spreads resource setup over six
 * ticks, and after that each tick advances the active AnimationPlayer scene; paint and the key
 * handlers read the same state. Tick sets loading, loadStep, activeScene and sceneProgress, and
 * paint uses them to choose between the loader bar, the scene's own progress bar and the scene's
 * current frame. A frame change has two phases: tick first unloads the old frame group, then over
 * as many ticks as needed runs listener work and builds menu forms from the scene's byte data
 * before committing the new frame. Key and soft-key input is dropped while loading; otherwise it
 * goes to the active scene's menu and listener.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the loader state and three scene slots. mainScene is built once during loading, nextScene
 * is the scene asked for, and activeScene is the one ticked and painted. activeScene catches up
 * with nextScene at the start of each tick after loading.
 */
public class RollRush extends AdController {
    private AnimationPlayer mainScene;
    private AnimationPlayer activeScene;
    private AnimationPlayer nextScene;

    /**
     * Fonts built in load step 1. bodyFont pairs with one image and glyph resource; hintFont and
     * titleFont share a second pair and differ only in the system font and colour passed in. The
     * last constructor argument is -1 for bodyFont and 0 for the other two.
     */
    private BitmapFont bodyFont;
    private BitmapFont hintFont;
    private BitmapFont titleFont;

    /**
     * Both flags are false before the first tick, and loading is true while stages 0 to 5 run.
     * After that, loaded is true and loading false for good; paint and the key handlers check only
     * loading.
     */
    private boolean loaded;
    private boolean loading;
    /**
     * loadSteps is set to 6 when loading starts and loadStep counts finished stages, so 50 *
     * loadStep / loadSteps gives the loader's 0 to 50 percent.
     */
    private int loadSteps;
    private int loadStep;

    /**
     * Scene loading progress in percent, copied each tick from activeScene.getProgressPercent().
     * It starts at 0, and once it reads -1 tick stops updating it, so from then on paint stops
     * drawing the loading bar and draws the scene.
     */
    private int sceneProgress;

    /**
     * Each call does one unit of work: before loading ends, one loader stage; afterwards, either a
     * slice of a pending frame change or normal input and animation handling for the active scene.
     * Every exception is swallowed by the outer catch, so a failing tick simply returns.
     */
    public final void tick(int delta) {
        try {
            if (!loaded) {
                // The first call only arms the loader and returns, so paint gets a frame at 0
                // percent before any heavy work starts.
                if (!loading) {
                    this.loading = true;
                    this.loadStep = 0;
                    this.loadSteps = 6;
                    return;
                }
                if (loadStep < loadSteps) {
                    // Exactly one stage runs per call. Stage 4 does nothing but still takes a tick
                    // and one step of the progress bar.
                    switch (loadStep) {
                        case 0:
                            ImageLoader.init();
                            break;
                        case 1:
                            // An IOException here leaves any font not yet assigned null, and
                            // loading continues. Step 3 passes the fonts to GameScreen as they
                            // are.
                            try {
                                // MIDP font constants: face 32 is monospace, style 0 is plain and
                                // 1 is bold, size 8 is small and 0 is medium.
                                Font smallPlain = Font.getFont(32, 0, 8);
                                Font smallBold = Font.getFont(32, 1, 8);
                                Font mediumBold = Font.getFont(32, 1, 0);
                                Image image = Device.loadImage(65554);
                                Image emptyImage = Device.loadImage(65552);
                                // Colours are RGB: 0xFFFFFF white for the body and hint fonts,
                                // 0xFFFF00 yellow for the title font.
                                this.bodyFont = new BitmapFont(image, Device.loadResource(65555), smallPlain, 16777215, -1);
                                this.hintFont = new BitmapFont(emptyImage, Device.loadResource(65553), smallBold, 16777215, 0);
                                this.titleFont = new BitmapFont(emptyImage, Device.loadResource(65553), mediumBold, 16776960, 0);
                                // Menus built later in tick, such as the ScrollMenu forms, are
                                // created after this call, so they start from these fonts.
                                MenuList.setDefaultFonts(this.titleFont, this.bodyFont, this.hintFont);
                                Device.registerFont(this.hintFont);
                            } catch (IOException ignored) {
                            }
                            // Table: count, then per entry a kind byte, an id, an image id (-1 for none) and a flag byte
                            byte[] entries = Device.loadResource(131089);
                            int entryPos = 0;
                            // The count is a signed byte, so a count byte above 127 reads as
                            // negative and the loop runs zero times. Each entry takes ten bytes,
                            // so n entries use 1 + 10n bytes.
                            int entryCount = entries[entryPos++];
                            for (; entryCount > 0; --entryCount) {
                                final byte kind = entries[entryPos++];
                                // Ids are big-endian: the bytes 00 00 01 02 give (1 << 8) | 2 =
                                // 258.
                                final int entryId = (entries[entryPos++] & 0xFF) << 24 | (entries[entryPos++] & 0xFF) << 16 | (entries[entryPos++] & 0xFF) << 8 | (entries[entryPos++] & 0xFF);
                                final int imageId = (entries[entryPos++] & 0xFF) << 24 | (entries[entryPos++] & 0xFF) << 16 | (entries[entryPos++] & 0xFF) << 8 | (entries[entryPos++] & 0xFF);
                                final byte flags = entries[entryPos++];
                                Image icon = null;
                                // An image already in the ImageLoader cache is reused, and only a
                                // miss loads it from the device. An id of -1 leaves icon null.
                                if (imageId != -1 && (icon = ImageLoader.getCached(imageId)) == null) {
                                    icon = Device.loadImage(imageId);
                                }
                                Device.registerEntry(kind, entryId, icon, flags);
                            }
                            break;
                        case 2:
                            // Each array lists the resource ids of one sprite's sequences. The up
                            // and down sprites are handed to MenuList as its indicators.
                            final Sequence[] upSequences = ImageLoader.loadSequences(new int[]{65567, 65569, 65568}, false);
                            final Sequence[] downSequences = ImageLoader.loadSequences(new int[]{65570, 65572, 65571}, false);
                            MenuList.setIndicators(new AnimatedSprite(upSequences, true), new AnimatedSprite(downSequences, true));
                            final Sequence[] leftSequences = ImageLoader.loadSequences(new int[]{65573, 65574}, false);
                            final Sequence[] rightSequences = ImageLoader.loadSequences(new int[]{65575, 65576}, false);
                            new AnimatedSprite(leftSequences, true);
                            new AnimatedSprite(rightSequences, true);
                            break;
                        case 3:
                            // This needs the fonts from step 1, so it must stay after that step.
                            this.mainScene = new AnimationPlayer(65536, new GameScreen(this, this.titleFont, this.bodyFont, this.hintFont));
                            break;
                        case 4:
                            break;
                        case 5:
                            // pendingCount is read once, so every image queued so far is loaded.
                            for (int i = ImageLoader.pendingCount(); --i >= 0; ) {
                                ImageLoader.loadNext();
                            }
                            break;
                    }
                    // The step is counted here, after the switch, so a stage that throws is not
                    // counted and runs again on the next tick. Paint reads this value for the bar.
                    ++this.loadStep;
                    return;
                }
                // All six stages are done: the flags flip, mainScene is queued as nextScene and
                // onLoaded runs. activeScene is only assigned on the next tick, so one paint in
                // between draws nothing.
                this.loading = false;
                this.loaded = true;
                this.nextScene = this.mainScene;
                onLoaded();
                return;
            } else {
                // The requested scene is picked up only here, at the start of a tick, so a scene
                // switch never lands in the middle of one.
                if (nextScene != activeScene) {
                    activeScene = nextScene;
                }

                if (activeScene != null) {
                    final AnimationPlayer scene = activeScene;

                    // Repaint every tick, except on screen 47 during play, where only FrameCounter.redraw
                    // or a pending frame change asks for it.
                    if (Display.state != 47 || !PlayerStats.isPlaying() || FrameCounter.redraw) {
                        AdController.repaintRequested = true;
                    }

                    // A pending key means a frame change. The loop runs in two phases kept in
                    // timedTransition: setup (unload, count the work, start the timer), then the
                    // timed work itself. Each break leaves the loop, so the rest waits for the
                    // next tick.
                    if (scene.currentKey != -1) {
                        AdController.repaintRequested = true;
                        // If committing a frame leaves currentKey set again, the next change is
                        // handled in this same tick.
                        while (scene.currentKey != -1) {
                            if (!scene.timedTransition) {
                                // Frame codes group frames, and a code of -1 is handled as no
                                // group.
                                byte oldCode;
                                if (scene.currentFrame != -1) {
                                    oldCode = scene.frameCodes[scene.currentFrame];
                                } else {
                                    oldCode = -1;
                                }
                                byte newCode = scene.frameCodes[scene.currentKey];
                                // Leaving a frame: if the group changes and isConfirm does not
                                // hold for the pair, onUnload runs and each built sprite of the
                                // old group is released. A frame with code -1 releases only its
                                // own sprite, and staying in the same group releases nothing. In
                                // all three cases the old animator and sequences are dropped.
                                if (scene.currentFrame != -1) {
                                    if (oldCode != -1) {
                                        if (oldCode != newCode) {
                                            if (!scene.listener.isConfirm(oldCode, newCode)) {
                                                scene.listener.onUnload(oldCode, newCode);
                                                for (int j = scene.frameCodes.length; --j >= 0; ) {
                                                    if (scene.frameCodes[j] == oldCode && scene.isSpriteFrame(j)) {
                                                        scene.releaseSprite(j);
                                                    }
                                                }
                                            }
                                        }
                                    } else if (scene.isSpriteFrame(scene.currentFrame)) {
                                        scene.releaseSprite(scene.currentFrame);
                                    }
                                    scene.animator = null;
                                    scene.loopFrames = null;
                                    scene.keyFrames = null;
                                    Display.refresh();
                                }
                                // startValue, endValue and the stateMap length size the three
                                // parts of the timed work. On entering a new group, startValue
                                // takes the group's slot count unless isConfirm holds. stateMap
                                // lists each sprite frame of the group whose form is not built
                                // yet.
                                scene.startValue = 0;
                                if (newCode != -1 && newCode != oldCode) {
                                    if (!scene.listener.isConfirm(newCode, oldCode)) {
                                        scene.startValue = scene.listener.getSlotCount(newCode);
                                    }
                                    int pendingForms = 0;
                                    // Two passes, one counting and one filling, size stateMap
                                    // exactly. Example: frameCodes {2, 5, 2, 2} with newCode 2,
                                    // where frames 0, 2 and 3 are sprite frames and only
                                    // sprites[2] is built, gives stateMap {0, 3}.
                                    for (int l = 0; l < scene.frameCodes.length; l++) {
                                        if (scene.frameCodes[l] == newCode) {
                                            if (scene.isSpriteFrame(l) && scene.sprites[l] == null) {
                                                ++pendingForms;
                                            }
                                        }
                                    }
                                    scene.stateMap = new short[pendingForms];
                                    for (int frame = 0, slot = 0; frame < scene.frameCodes.length; frame++) {
                                        if (scene.frameCodes[frame] == newCode) {
                                            if (scene.isSpriteFrame(frame) && scene.sprites[frame] == null) {
                                                scene.stateMap[slot++] = (short) frame;
                                            }
                                        }
                                    }
                                } else {
                                    // Same group, or no group: only the target frame's own form is
                                    // built, and only if it is missing.
                                    final int currentKey = scene.currentKey;
                                    if (scene.isSpriteFrame(currentKey) && scene.sprites[currentKey] == null) {
                                        scene.stateMap = new short[]{(short) currentKey};
                                    } else {
                                        scene.stateMap = new short[0];
                                    }
                                }
                                // Example: startValue 3, endValue 2 and one pending form give
                                // duration 6. Elapsed 0 to 2 call onLoad, 3 and 4 call onAction
                                // with index 0 and 1, and 5 builds stateMap[0].
                                scene.endValue = scene.listener.getPrice(scene.currentKey);
                                scene.duration = scene.startValue + scene.endValue + scene.stateMap.length;
                                scene.remaining = 75;

                                // With no work there is no break, and the frame is committed in
                                // this same tick. Otherwise the listener is paused and the loop
                                // exits, leaving the work to later ticks.
                                if (scene.duration > 0) {
                                    scene.listener.setPaused(true);
                                    scene.elapsed = 0;
                                    scene.timedTransition = true;
                                    scene.reversed = false;
                                    Display.refresh();
                                    break;
                                }
                            } else {
                                if (scene.elapsed < scene.duration) {
                                    // Work through the pending steps for at most 50 ms per tick
                                    final long startTime = System.currentTimeMillis();
                                    do {
                                        // In the reversed pass, which is the second pass, each
                                        // step loads one queued image instead.
                                        if (scene.reversed) {
                                            ImageLoader.loadNext();
                                        } else {
                                            if (scene.elapsed < scene.startValue) {
                                                // onLoad gets the new group's code and a slot index
                                                // from 0 to startValue - 1. onAction gets the target
                                                // frame and an index from 0 to endValue - 1.
                                                final int index = scene.elapsed;
                                                final byte code = scene.frameCodes[scene.currentKey];
                                                scene.listener.onLoad(code, index);
                                            } else if (scene.elapsed < scene.startValue + scene.endValue) {
                                                final int index = scene.elapsed - scene.startValue;
                                                scene.listener.onAction(scene.currentKey, index);
                                            } else {
                                                final int index = scene.elapsed - scene.startValue - scene.endValue;
                                                final short formId = scene.stateMap[index];

                                                // Reads the form's record at frameOffsets[formId] in
                                                // this order: item count, layout type, layout flags,
                                                // levels, a four-byte title text id, the title
                                                // images, a title flag byte, two cursor/target
                                                // pairs, then the items. When allowsAction refuses,
                                                // nothing is built and sprites[formId] stays null.
                                                if (scene.listener.allowsAction(formId)) {
                                                    final byte[] data = scene.data;
                                                    int pos = scene.frameOffsets[formId];
                                                    final byte itemCount = data[pos++];
                                                    final Vector links = new Vector();
                                                    // One-slot output holders that readImages fills.
                                                    // imageOut is reused, so each reader takes
                                                    // imageOut[0] straight after its own readImages
                                                    // call.
                                                    final Image[][] imageOut = new Image[1][];
                                                    final AnimatedSprite[] animationOut = new AnimatedSprite[1];
                                                    final byte layoutType = data[pos++];
                                                    final byte layoutFlags = data[pos++];
                                                    final MenuList list = new ScrollMenu();
                                                    scene.listener.styleForm(formId, list, 0);
                                                    scene.listener.initItems(list, layoutType, itemCount, layoutFlags);
                                                    final byte levels = data[pos++];
                                                    scene.listener.setStyle(list, levels);
                                                    final int titleId = (data[pos++] & 0xFF) << 24 | (data[pos++] & 0xFF) << 16 | (data[pos++] & 0xFF) << 8 | (data[pos++] & 0xFF);
                                                    final String title = scene.listener.getText(formId, titleId, -1);
                                                    // readImages returns the position after the images
                                                    // it consumed, which keeps pos in step with the
                                                    // record.
                                                    pos = AnimationPlayer.readImages(data, pos, 1, imageOut, animationOut);
                                                    final Image titleImage = (imageOut[0] != null) ? imageOut[0][0] : null;
                                                    final AnimatedSprite titleAnimation = animationOut[0];
                                                    final byte titleFlags = data[pos++];
                                                    // The title is set only when there is text, an image
                                                    // or an animation, and the text is upper-cased.
                                                    // titleAnimation is used only in this test.
                                                    if ((title != null && title.length() != 0) || titleAnimation != null || titleImage != null) {
                                                        scene.listener.setTitle(list, title != null ? title.toUpperCase() : null, titleImage, titleFlags);
                                                    }
                                                    // A cursor value followed by 255 has no jump target; otherwise the pair is kept as a link
                                                    final byte firstCursor = data[pos++];
                                                    final int firstTarget;
                                                    if ((firstTarget = (data[pos++] & 0xFF)) != 255) {
                                                        links.addElement(new Integer(firstCursor));
                                                        links.addElement(new Integer(firstTarget));
                                                    }
                                                    // Soft key slots 0 and 1 get their cursor values
                                                    // whether or not a link was kept.
                                                    scene.listener.setSoftKey(list, firstCursor, 0);
                                                    final byte secondCursor = data[pos++];
                                                    final int secondTarget;
                                                    if ((secondTarget = (data[pos++] & 0xFF)) != 255) {
                                                        links.addElement(new Integer(secondCursor));
                                                        links.addElement(new Integer(secondTarget));
                                                    }
                                                    scene.listener.setSoftKey(list, secondCursor, 1);
                                                    // Item records by type. Type 0: a text id, three
                                                    // images and a target. Type 1: a text id, four
                                                    // images, a counted list of choice text ids with one
                                                    // image each, and a target. Type 2: a text id, four
                                                    // images, initial and maximum counts and a target.
                                                    // Type 3: a mode byte, text and value ids, three
                                                    // images, a value and a target. Type 4: a text id
                                                    // and one image, added as a type 1 option with no
                                                    // target.
                                                    for (int item = 0; item < itemCount; ++item) {
                                                        final byte itemType = data[pos++];
                                                        switch (itemType) {
                                                            case 0: {
                                                                final int textId = (data[pos++] & 0xFF) << 24 | (data[pos++] & 0xFF) << 16 | (data[pos++] & 0xFF) << 8 | (data[pos++] & 0xFF);
                                                                final String text = scene.listener.getText(formId, textId, item);
                                                                pos = AnimationPlayer.readImages(data, pos, 3, imageOut, animationOut);
                                                                final Image[] icons = imageOut[0];
                                                                int target;
                                                                // A target byte of 255 becomes -1; any value from 0
                                                                // to 254 passes through unchanged.
                                                                if ((target = (data[pos++] & 0xFF)) == 255) {
                                                                    target = -1;
                                                                }
                                                                scene.listener.addOption(formId, list, item, itemType, text, icons, target);
                                                                break;
                                                            }
                                                            case 1: {
                                                                final int textId = (data[pos++] & 0xFF) << 24 | (data[pos++] & 0xFF) << 16 | (data[pos++] & 0xFF) << 8 | (data[pos++] & 0xFF);
                                                                final String text = scene.listener.getText(formId, textId, item);
                                                                pos = AnimationPlayer.readImages(data, pos, 4, imageOut, animationOut);
                                                                final Image[] icons = imageOut[0];
                                                                final byte choiceCount = data[pos++];
                                                                final String[] choices = new String[choiceCount];
                                                                for (int choice = 0; choice < choiceCount; ++choice) {
                                                                    final int choiceId = (data[pos++] & 0xFF) << 24 | (data[pos++] & 0xFF) << 16
                                                                            | (data[pos++] & 0xFF) << 8 | (data[pos++] & 0xFF);
                                                                    choices[choice] = scene.listener.getText(formId, choiceId, item);
                                                                }
                                                                pos = AnimationPlayer.readImages(data, pos, choiceCount, imageOut, animationOut);
                                                                final Image[] choiceIcons = imageOut[0];
                                                                int target;
                                                                if ((target = (data[pos++] & 0xFF)) == 255) {
                                                                    target = -1;
                                                                }
                                                                scene.listener.addMenuItem(formId, list, item, text, icons, choices, choiceIcons, target);
                                                                break;
                                                            }
                                                            case 2: {
                                                                final int textId = (data[pos++] & 0xFF) << 24 | (data[pos++] & 0xFF) << 16 | (data[pos++] & 0xFF) << 8 | (data[pos++] & 0xFF);
                                                                final String text = scene.listener.getText(formId, textId, item);
                                                                pos = AnimationPlayer.readImages(data, pos, 4, imageOut, animationOut);
                                                                final Image[] icons = imageOut[0];
                                                                // Both counts are read unsigned, 0 to 255.
                                                                final int initialCount = data[pos++] & 0xFF;
                                                                final int maxCount = data[pos++] & 0xFF;
                                                                int target;
                                                                if ((target = (data[pos++] & 0xFF)) == 255) {
                                                                    target = -1;
                                                                }
                                                                scene.listener.addCountItem(formId, list, item, text, icons, initialCount, maxCount, target);
                                                                break;
                                                            }
                                                            case 3: {
                                                                final int mode = data[pos++] & 0xFF;
                                                                final int textId = (data[pos++] & 0xFF) << 24 | (data[pos++] & 0xFF) << 16 | (data[pos++] & 0xFF) << 8 | (data[pos++] & 0xFF);
                                                                final String text = scene.listener.getText(formId, textId, item);
                                                                final int valueId = (data[pos++] & 0xFF) << 24 | (data[pos++] & 0xFF) << 16 | (data[pos++] & 0xFF) << 8 | (data[pos++] & 0xFF);
                                                                final String valueText = scene.listener.getText(formId, valueId, item);
                                                                pos = AnimationPlayer.readImages(data, pos, 3, imageOut, animationOut);
                                                                final Image[] icons = imageOut[0];
                                                                final int value = data[pos++] & 0xFF;
                                                                int target;
                                                                if ((target = (data[pos++] & 0xFF)) == 255) {
                                                                    target = -1;
                                                                }
                                                                scene.listener.addTextItem(list, item, mode, text, valueText, icons, value, target);
                                                                break;
                                                            }
                                                            case 4: {
                                                                final int textId = (data[pos++] & 0xFF) << 24 | (data[pos++] & 0xFF) << 16 | (data[pos++] & 0xFF) << 8 | (data[pos++] & 0xFF);
                                                                final String text = scene.listener.getText(formId, textId, item);
                                                                pos = AnimationPlayer.readImages(data, pos, 1, imageOut, animationOut);
                                                                final Image[] icons = imageOut[0];
                                                                scene.listener.addOption(formId, list, item, 1, text, icons, -1);
                                                                break;
                                                            }
                                                        }
                                                    }
                                                    // styleForm runs with stage 0 before the items and
                                                    // stage 1 after them. The commit step later calls it
                                                    // with stages 2 and 3 around reset.
                                                    scene.listener.styleForm(formId, list, 1);
                                                    scene.listener.layoutOverlay(list);
                                                    list.selectItem(0);
                                                    // The built menu is stored as the frame's sprite,
                                                    // the same slot the stateMap count checked for null.
                                                    scene.sprites[formId] = list;
                                                    // Links are stored flat as cursor, target, cursor,
                                                    // target. A form with both pairs gets a four-entry
                                                    // table, read back pair by pair when its menu
                                                    // reports a selection.
                                                    if (links.size() > 0) {
                                                        final short[] linkTable = new short[links.size()];
                                                        for (int link = 0; link < links.size(); ++link) {
                                                            linkTable[link] = (short) ((Integer) links.elementAt(link)).intValue();
                                                        }
                                                        scene.frameSequences[formId] = linkTable;
                                                    }
                                                }
                                            }
                                        }
                                        ++scene.elapsed;
                                    } while (scene.elapsed < scene.duration && System.currentTimeMillis() - startTime < 50);
                                    break;
                                }
                                // After the forward work, images queued by it get a reversed pass.
                                // If none are queued, or once that pass ends, the listener is
                                // unpaused and the frame is committed.
                                if (!scene.reversed) {
                                    scene.duration = ImageLoader.pendingCount();
                                    if (scene.duration > 0) {
                                        scene.elapsed = 0;
                                        scene.reversed = true;
                                        break;
                                    }
                                }
                                scene.listener.setPaused(false);
                                scene.timedTransition = false;
                            }
                            // Commit: the key becomes the current frame, and the key is cleared.
                            final int previousFrame = scene.currentFrame;
                            scene.currentFrame = scene.currentKey;
                            scene.currentKey = -1;
                            // Going back to a frame already in history cuts history to the entries
                            // before its last occurrence. Example: history {4, 7, 9} with length 3
                            // and new frame 7 leaves length 1.
                            for (int k = scene.historyLength; --k >= 0; ) {
                                if (scene.history[k] == scene.currentFrame) {
                                    scene.historyLength = k;
                                    break;
                                }
                            }
                            // Frame indexes fall in three ranges. Those below spriteCount are
                            // menus. The next loopCount are looping sequences indexed from
                            // sequenceBase, and the rest are transitions indexed from
                            // transitionBase. Sequences and transitions are loaded on first use.
                            if (scene.currentFrame < scene.spriteCount) {
                                scene.animator = scene.sprites[scene.currentFrame];
                                // An active scene opens each menu at item 0. Otherwise the menu
                                // reopens at the index saved in frameValues, read unsigned so
                                // values 0 to 255 survive the byte store.
                                if (scene.active) {
                                    scene.animator.selectItem(0);
                                } else {
                                    scene.animator.selectItem(scene.frameValues[scene.currentFrame] & 0xFF);
                                }
                                scene.listener.styleForm(scene.currentFrame, scene.animator, 2);
                                scene.animator.reset();
                                scene.listener.styleForm(scene.currentFrame, scene.animator, 3);
                                // recordHistory follows isNavigable for menus and loops, and is
                                // always false for transitions.
                                scene.recordHistory = scene.listener.isNavigable(scene.currentFrame);
                            } else if (scene.currentFrame < scene.spriteCount + scene.loopCount) {
                                if (scene.loopSequences[scene.currentFrame - scene.sequenceBase] == null) {
                                    scene.loadSequence(scene.currentFrame);
                                }
                                scene.loopFrames = scene.loopSequences[scene.currentFrame - scene.sequenceBase];
                                scene.recordHistory = scene.listener.isNavigable(scene.currentFrame);
                            } else {
                                if (scene.transitionSequences[scene.currentFrame - scene.transitionBase] == null) {
                                    scene.loadTransition(scene.currentFrame);
                                }
                                scene.keyFrames = scene.transitionSequences[scene.currentFrame - scene.transitionBase];
                                scene.recordHistory = false;
                            }
                            // The listener sees the previous and the new frame. For a transition,
                            // checkCondition then picks which of its two key frames to step to.
                            scene.listener.handleCommand(previousFrame, scene.currentFrame, scene.animator);
                            if (scene.keyFrames != null) {
                                final int frame = scene.currentFrame;
                                if (scene.listener.checkCondition(frame)) {
                                    scene.step(scene.keyFrames[0]);
                                } else {
                                    scene.step(scene.keyFrames[1]);
                                }
                            }
                            if (scene.currentFrame == 65539) {
                                Display.refresh();
                                Display.showText(1);
                            }
                        }
                    } else if (scene.timedTransition || Display.pendingSelection > -1) {
                        // While a frame change is in progress or a selection is pending, normal
                        // play is held and the elapsed delta is added to TimeCounter.pausedTime.
                        TimeCounter.pausedTime += delta;
                    } else {
                        // Normal play: the listener's key result is stepped first, then the menu
                        // is updated. Its selected index is saved so that returning to this frame
                        // restores it.
                        scene.step(scene.listener.handleKey(scene.currentFrame, delta));
                        if (scene.animator != null) {
                            final int[] update = scene.animator.update(delta);

                            scene.frameValues[scene.currentFrame] = (byte) scene.animator.getSelectedIndex();
                            // If update[0] is 1, the scene steps straight to update[1]. If it is
                            // 0, update[1] is looked up as a cursor in the form's link table, and
                            // every matching target is stepped to. With no match, an item whose
                            // Device action type is 2 steps to -3.
                            if (update != null) {
                                boolean handled = false;
                                if (update[0] == 1) {
                                    scene.step(update[1]);
                                } else if (update[0] == 0) {
                                    short[] linkTable;
                                    if ((linkTable = scene.frameSequences[scene.currentFrame]) != null) {
                                        int pos = 0;
                                        while (pos < linkTable.length) {
                                            final short source = linkTable[pos++];
                                            final short target = linkTable[pos++];
                                            if (source == update[1]) {
                                                scene.step(target);
                                                handled = true;
                                            }
                                        }
                                    }
                                    if (!handled) {
                                        final int selected = update[1];
                                        if (Device.getActionType(selected) == 2) {
                                            scene.step(-3);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (sceneProgress != -1) {
                        sceneProgress = activeScene.getProgressPercent();
                    }
                }
                return;
            }
        } catch (
                Exception ignored) {

        }
    }

    /**
     * Draws one of three things: the loader bar at 0 to 50 percent while loading, the scene bar at
     * 50 to 100 percent while sceneProgress is not -1, or the scene itself. Exceptions are
     * swallowed, so a failing paint leaves whatever it had drawn.
     */
    public final void paint(final Graphics graphics) {

        try {
            if (loading) {
                // Example: at loadStep 3 of 6 the bar shows 50 * 3 / 6 = 25 percent.
                drawProgressBar(graphics, 50 * this.loadStep / this.loadSteps);
                return;
            }
            if (activeScene != null) {
                if (RollRush.this.sceneProgress != -1) {
                    // Example: sceneProgress 60 maps to 50 + 30 = 80 percent, continuing where the
                    // loader bar stopped.
                    drawProgressBar(graphics, 50 + RollRush.this.sceneProgress / 2);
                    return;
                }
                final AnimationPlayer activeScene = RollRush.this.activeScene;
                // A timed transition clears any pending selection on each paint, so afterwards
                // onKeyEvent no longer holds keys waiting for a dismissal.
                if (activeScene.timedTransition) {
                    Display.pendingSelection = -1;
                }
                if (activeScene.timedTransition || Display.pendingSelection > -1) {
                    activeScene.listener.drawProgressBar(graphics, activeScene.getProgressPercent());
                } else {
                    activeScene.listener.paint(activeScene.currentFrame, graphics);
                    if (activeScene.animator != null) {
                        // The cast expects the current menu to be a ScrollMenu, which holds for
                        // the forms tick builds.
                        activeScene.listener.paintOverlay(activeScene.currentFrame, graphics, (ScrollMenu) activeScene.animator);
                        return;
                    }
                }
            }
        } catch (Exception ignored) {

        }

    }

    /**
     * Ignored while loading. Outside a timed transition, a pending selection swallows every key,
     * and only key code 1 or game action 53 with event type 0 or 3 clears it. Otherwise the key
     * goes to the current menu first, then to the listener.
     */
    public final void onKeyEvent(final int keyCode, final int eventType) {
        if (loading) {
            return;
        }
        if (activeScene != null) {
            final AnimationPlayer scene = activeScene;
            if (!scene.timedTransition && Display.pendingSelection > -1) {
                final int gameKey = Device.getKeyAction(keyCode);
                if ((eventType == 0 || eventType == 3) && (keyCode == 1 || gameKey == 53)) {
                    Display.pendingSelection = -1;
                }
                return;
            }
            if (scene.animator != null) {
                scene.animator.onKey(keyCode, eventType);
            }
            if (scene.listener != null) {
                scene.listener.handlePointer(scene.currentFrame, keyCode, eventType);
            }
        }
    }

    /**
     * Soft key 1 activates the active scene's listener, and soft key 5 makes it ignore the next
     * key. Other keys, and any key during loading, do nothing.
     */
    public final void handleSoftKey(final int key) {
        if (loading) {
            return;
        }
        if (activeScene != null) {
            if (key == 1) {
                activeScene.listener.activate();
            } else if (key == 5) {
                activeScene.listener.ignoreNextKey();
            }
        }
    }

    /**
     * Fills the screen white and draws a centred bar half the screen wide in RGB 0x90C0D6. The
     * bar's height is scaled from the screen height with a floor of 5 pixels; the bar is outlined
     * and filled from the left by percent.
     */
    public static void drawProgressBar(final Graphics graphics, final int percent) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, Device.getWidth(), Device.getHeight());
        final int barWidth = Device.getWidth() * 88 / 176;
        int barHeight;
        // Height is 8/208 of the screen height: 208 gives 8 and 100 gives 3, which is raised to 5
        // so the 2-pixel inset still leaves a 1-pixel fill.
        if ((barHeight = (Device.getHeight() << 3) / 208) < 5) {
            barHeight = 5;
        }
        // Shift binds looser than minus, so this is (width - barWidth) / 2. Example on 176 x 208:
        // barWidth 88, barHeight 8, barX 44 and barY 100, and 50 percent fills (88 - 4) * 50 / 100
        // = 42 pixels.
        final int barX = Device.getWidth() - barWidth >> 1;
        final int barY = Device.getHeight() - barHeight >> 1;
        final int fillWidth = (barWidth - 4) * percent / 100;
        graphics.setColor(9486550);
        graphics.drawRect(barX, barY, barWidth - 1, barHeight - 1);
        graphics.fillRect(barX + 2, barY + 2, fillWidth, barHeight - 4);
    }

}
