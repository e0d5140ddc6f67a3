/*
 * Models a script-driven game actor whose stats come from GameData tables indexed by objectId.
 * readData must run after the position and kind are set. It records the spawn point, loads the
 * stats, sets hp to stat 7 and activates a ScriptRunner. updateState then advances that script
 * once per tick while the actor is active and timers[1][0] is 0. paint draws the sprite, then
 * either an hp bar (kind 7) or a progress report to GameWorld (kind 8).
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏中的角色. 它拥有一个动作脚本执行器, 能够根据状态执行不同的动作;
 * 它能够根据其类型kind执行相应的操作与渲染.
 */
public final class Hero extends Actor {
	/**
	 * 当前状态代码.
	 */
	public byte stateCode;

	public int dropGroup;
	public int originX;
	public int originY;

	public short level;

	private ScriptRunner controller;

	public Hero(Image image, byte[][] tiles, byte[][][] parts, byte[][] sequences, short[][] boxes) {
		super(image, tiles, parts, sequences, boxes);
	}

	/**
	 * 从记录数据初始化.
	 */
	public final void readData(byte[] record) {
		this.phase = 2;
		// The spawn point is copied from the current position, so posX and posY must already hold
		// it.
		this.originX = this.posX;
		this.originY = this.posY;
		// Record bytes 12..14 hold the state code, state and drop group.
		this.stateCode = record[12];
		this.state = record[13];
		this.dropGroup = record[14];
		this.loadStats();
		this.hp = getStat((byte) 7);
		switch (this.kind) {
			// Kind 8 starts inactive, so updateState does nothing for it.
			case 8:
				this.active = 0;
				break;
			default:
				this.active = 1;
		}
		// A runner built earlier is kept. A later readData with a new state code only reactivates
		// the old script.
		if (controller == null) {
			this.controller = new ScriptRunner(this, this.stateCode);
		}

		this.controller.activate();
	}

	/**
	 * 加载敌人属性数据.
	 */
	private void loadStats() {
		//等级=-1, 则怪物等级等于英雄等级(限制在最小与最大等级之间)
		this.levelValue = GameData.enemyStats[objectId][0];
		// A stored level of -1 follows the hero level, clamped to the enemy range. For example,
		// hero level 50 with a maximum of 40 gives 40.
		if (this.levelValue == -1) {
			this.levelValue = GameSession.heroLevel;
			if (this.levelValue > GameData.maxEnemyLevel) {
				this.levelValue = GameData.maxEnemyLevel;
			} else if (this.levelValue < GameData.minEnemyLevel) {
				this.levelValue = GameData.minEnemyLevel;
			}
		}

		this.level = GameData.enemyStats[objectId][1];

		// Table columns 2..7 fill stats[1..6] as they are.
		for (int idx = 2; idx < 8; idx++) {
			this.stats[idx - 1] = GameData.enemyStats[this.objectId][idx];
		}

		//按等级换算的属性
		for (int idx = 7; idx < 12; idx++) {
			// Columns 8..12 are scaled by levelValue into stats[7..11], so stat 7, the hp maximum,
			// depends on level.
			this.stats[idx] = GraphicsUtil.computeStride(GameData.enemyStats[this.objectId][idx + 1], this.levelValue);
		}

		this.stats[12] = GameData.enemyStats[this.objectId][13];
		this.stats[13] = GameData.enemyStats[this.objectId][14];
		this.stats[14] = GameData.enemyStats[this.objectId][15];
		this.stats[15] = GameData.enemyStats[this.objectId][16];
	}

	public final byte[][] getScript() {
		return this.controller.scriptData;
	}

	/**
	 * The new runner is built here but not activated.
	 */
	public final void setState(byte stateCode, byte[][] script) {
		this.stateCode = stateCode;
		this.controller = new ScriptRunner(this, script);
	}

	/**
	 * 伴随游戏循环tick更新动作脚本与动画帧.
	 */
	public final void updateState() {
		if (this.active != 1) {
			return;
		}

		// The script only advances while timers[1][0] is 0; the animation still updates on
		// every active tick.
		if (this.timers[1][0] == 0) {
			this.controller.advance();
		}

		super.updateFrame();
	}

	/**
	 * 渲染角色, 显示角色血量.
	 */
	public final void paint(Graphics graphics) {
		super.paint(graphics);
		if (this.hp > 0) {
			switch (this.kind) {
				case 7:
					// Kind 7 shows its bar while hp is positive, except in the states that
					// isInState2456 selects.
					if (!isInState2456()) {
						DrawUtil.drawHpBar(graphics, this.hp, getStat((byte) 7), this.posX, this.posY);
					}
					break;
				case 8:
					// Kind 8 reports its hp to GameWorld only while it is active and
					// GameWorld.state is 1. Other kinds show no hp.
					if (this.active == 1 && GameWorld.state == 1) {
						GameWorld.getInstance().setProgress(this.hp, getStat((byte) 7));
					}
			}
		}
	}

	public final void startAction() {
		this.controller.jumpToLabel((byte) 0);
	}

	/**
	 * 查询动作脚本执行器的状态.
	 */
	private boolean isActionRunning() {
		return this.controller.isRunning();
	}

	/**
	 * Restarts the script at label 0 only while it is running; a stopped script stays stopped.
	 */
	public final void updateAction() {
		if (this.isActionRunning()) {
			this.startAction();
		}
	}

	/**
	 * 查询指定下标的值. 若下标大于等于0, 则查询枚举表获取结果; 若下标小于0,
	 * 则直接返回该下标.
	 */
	public final int getSkillValue(int index) {
		if (index < 0) {
			return index;
		}

		// Each index selects a pair of columns in the row. For example, index 3 reads entries 6
		// and 7.
		return getValueAt(GameData.enemyData[this.objectId][index << 1], GameData.enemyData[this.objectId][(index << 1) + 1]);
	}
}
