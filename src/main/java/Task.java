import java.io.DataInputStream;

// Per-fighter action runner: byte programs for hero attacks, skills, scripted actions and enemy AI.
public final class Task {

    private static final int END = 0;
    private static final int GOTO = 1;
    private static final int WAIT = 2;
    private static final int ACT = 3;
    private static final int TURN = 4;
    private static final int FACE = 5;
    private static final int WALK = 6;
    private static final int MOVE = 7;
    private static final int HIT = 8;
    private static final int IF = 9;
    private static final int HIDE = 10;
    private static final int DROP = 11;
    private static final int PROGRESS = 12;

    /**
     * Every program by id, read from /d/task.hy. Row s of a program is the byte code of state s.
     */
    public static byte[][][] table;
    private Fighter owner;
    private byte[][] data;
    private int state;
    private int pc;
    private int wait;
    private int moveStep;
    private boolean running;

    /**
     * A missing or broken file leaves an empty table, so every runner ends at once.
     */
    public static void load() {
        try {
            final DataInputStream in = new DataInputStream(Task.class.getResourceAsStream("/d/task.hy"));
            table = Utils.readByteCube(in);
            in.close();
        } catch (Exception e) {
            table = new byte[0][][];
        }
    }

    public Task(final Fighter owner, final int id) {
        if (table == null) {
            load();
        }
        this.owner = owner;
        if (id >= 0 && id < table.length) {
            this.data = table[id];
        } else {
            this.data = new byte[0][];
        }
    }

    public Task(final Fighter owner, final byte[][] data) {
        this.owner = owner;
        this.data = data;
    }

    public final void init() {
        this.step((byte)0);
    }

    public final byte[][] getData() {
        return this.data;
    }

    /**
     * Starts state s from its first op on the next tick. A state outside the program stops the
     * runner.
     */
    public final void step(final byte s) {
        this.state = s;
        this.pc = 0;
        this.wait = 0;
        this.moveStep = 0;
        this.running = this.data != null && s >= 0 && s < this.data.length;
    }

    public final void release() {
        this.running = false;
        this.data = null;
        this.owner = null;
    }

    public final boolean needsUpdate() {
        return this.running;
    }

    /**
     * Runs ops until one of them waits (WAIT, WALK, MOVE) or the program ends, at most 32 per
     * tick. Returns true while the program is running.
     */
    public final boolean tick() {
        if (!this.running) {
            return false;
        }
        if (this.wait > 0) {
            --this.wait;
            // a MOVE keeps going while it waits, and stops early when blocked
            if (this.moveStep != 0 && this.owner.moveAlongDirection(0, this.owner.facing, this.moveStep)) {
                this.wait = 0;
            }
            return true;
        }
        this.moveStep = 0;
        for (int n = 0; n < 32; ++n) {
            final byte[] p = this.data[this.state];
            if (this.pc >= p.length) {
                this.running = false;
                return false;
            }
            switch (p[this.pc]) {
                case GOTO: {
                    this.step(p[this.pc + 1]);
                    if (!this.running) {
                        return false;
                    }
                    break;
                }
                case WAIT: {
                    // 0 waits for one pass of the current animation
                    this.wait = p[this.pc + 1] & 0xFF;
                    if (this.wait == 0) {
                        this.wait = this.owner.frameLength(this.owner.animIndex) * this.owner.frameDelay;
                    }
                    --this.wait;
                    this.pc += 2;
                    return true;
                }
                case ACT: {
                    this.owner.moveInDirection(p[this.pc + 1]);
                    this.pc += 2;
                    break;
                }
                case TURN: {
                    this.owner.setFacing(p[this.pc + 1]);
                    this.pc += 2;
                    break;
                }
                case FACE: {
                    this.face();
                    ++this.pc;
                    break;
                }
                case WALK: {
                    this.face();
                    this.owner.setAnimationIfChanged(this.owner.mapDirection(1));
                    this.owner.moveForward();
                    ++this.pc;
                    return true;
                }
                case MOVE: {
                    this.moveStep = p[this.pc + 1];
                    this.wait = (p[this.pc + 2] & 0xFF) - 1;
                    this.pc += 3;
                    if (this.owner.moveAlongDirection(0, this.owner.facing, this.moveStep)) {
                        this.wait = 0;
                    }
                    return true;
                }
                case HIT: {
                    this.hit(p, this.pc);
                    this.pc += 11;
                    break;
                }
                case IF: {
                    if (this.test(p[this.pc + 1], p[this.pc + 2] & 0xFF)) {
                        this.step(p[this.pc + 3]);
                        if (!this.running) {
                            return false;
                        }
                    } else {
                        this.pc += 4;
                    }
                    break;
                }
                case HIDE: {
                    this.owner.setCollidable(false);
                    ++this.pc;
                    break;
                }
                case DROP: {
                    // the loot of a drop table of the stage, as a chest gives it
                    ItemData.dropLoot(p[this.pc + 1], this.owner);
                    this.pc += 2;
                    break;
                }
                case PROGRESS: {
                    // experience for the hero, as a kill gives it
                    Game.addProgress(p[this.pc + 1] & 0xFF);
                    this.pc += 2;
                    break;
                }
                default: {
                    // END, or an unknown op
                    this.running = false;
                    return false;
                }
            }
        }
        return true;
    }

    private Fighter target() {
        final int index = AlchemyScene.findTarget(this.owner);
        if (index < 0) {
            return null;
        }
        return AlchemyScene.effects[index];
    }

    private void face() {
        final Fighter target = this.target();
        if (target != null) {
            this.owner.setDirection(target.x - this.owner.x, target.y - this.owner.y);
            this.owner.updateFacing();
        }
    }

    /**
     * Condition 0: the target is nearer than arg. 1: the owner has no hp left. 2: FIRE is held or
     * was just released. 3: a roll of 0 to 99 is below arg.
     */
    private boolean test(final int cond, final int arg) {
        switch (cond) {
            case 0: {
                final Fighter target = this.target();
                return target != null && this.owner.distanceTo(target) < arg;
            }
            case 1: {
                return this.owner.hp <= 0;
            }
            case 2: {
                return GameView.hasKeyFlag(16 | 0x4000);
            }
            case 3: {
                return Utils.random(0, 99) < arg;
            }
        }
        return false;
    }

    /**
     * Op bytes: HIT, action, type, variant, motion, speed, life, bf, pct high, pct low, link. The
     * action's sequence is drawn at the projectile and its hitbox slots 0 to 3 are the hit box.
     */
    private void hit(final byte[] p, final int i) {
        final int sequence = this.owner.mapDirection(p[i + 1]);
        final int motion = p[i + 4];
        final Fighter target = this.target();
        // homing and arriving shots need a target
        if ((motion == 1 || motion == 2) && target == null) {
            return;
        }
        int life = p[i + 6] & 0xFF;
        if (life == 0) {
            life = this.owner.frameLength(sequence) * this.owner.frameDelay;
        }
        final Projectile projectile = EventManager.getInstance().acquire();
        projectile.init(this.owner, sequence, p[i + 10], p[i + 5], this.owner.angle, this.owner.x, this.owner.y, life, 0);
        projectile.setMotion(p[i + 2], p[i + 3], motion, p[i + 7], (p[i + 8] << 8) | (p[i + 9] & 0xFF));
        // motion 3 rides on the owner (melee)
        projectile.target = motion == 3 ? this.owner : target;
    }
}
