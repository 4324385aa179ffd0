/*
 * Builds a read-only text form, either help text that takes one entry from the canvas string table
 * or about text, and gives it a single back command. Choosing that command unpauses the canvas,
 * shows it again and clears bit 2 of its pendingAction.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import mahjong.MyMIDlet;

public final class HelpForm extends Form implements CommandListener {

	public MahjongCanvas game;
	public MyMIDlet midlet;
	public Command backCommand = null;
	
	/**
	 * help true builds the help title and text, false the about title and text.
	 */
	public HelpForm(final MahjongCanvas c, boolean help) {
		super(help ? "帮助" : "关于");
		String str = "";
		if (help) {
			str += "[1] 游戏简介：\n";
			// Entry 107 of the canvas string table supplies the game introduction paragraph.
			str += "  " + c.getString(107) + "\n\n";
			str += "[2] 使用规则：\n";
			str += "  游戏中对局的规则参照了日式13张推倒胡2人麻将。每次胡牌后玩家都会获得一定的比尔。达到胜利条件后还可以获得麻将法宝。麻将法宝将会在今后的对局中发挥意想不到的作用。游戏中的财富统计是以番数为基准的 ：1番=10比尔 ；2番=20比尔；3番=40比尔；4番=80比尔；5番=80比尔；6番=120比尔；7番=160比尔；8番以上被称为满贯牌（役满以外的牌）=200比尔；役满（役满番牌）=500比尔；\n\n";
			str += "[3] 操作说明：\n";
			str += "导航键上/数字键2： 光标向上移动\n";
			str += "导航键下/数字键8： 光标向下移动\n";
			str += "导航键左/数字键4： 光标向左移动\n";
			str += "导航键右/数字键6： 光标向右移动\n";
			str += "导航键中/数字键5： 确定键\n";
			str += "左软键";
			str += "：弹出系统菜单/确认选择\n";
			str += "右软键";
			str += "：弹出游戏功能菜单/取消系统和游戏功能菜单/取消选择";
		} else {
			str += "本产品由示例公司发行\n";
			str += "客服电话：\n";
			str += "01234567890\n";
			str += "电子邮件：\n";
			str += "service@publisher.example\n";
			str += "公司主页：\n";
			str += "www.publisher.example";
		}
		game = c;
		midlet = game.midlet;
		append(str);
		// The back label is canvas string 110; game is assigned just above because this line reads
		// it.
		backCommand = new Command(game.getString(110), Command.BACK,
				0);
		setCommandListener(this);
		addCommand(backCommand);
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command == backCommand) {
			game.paused = false;
			Display.getDisplay(midlet).setCurrent(game);
			// The canvas is shown before bit 2 is cleared; no other command is handled.
			game.pendingAction &= ~2;
		}
	}

}
