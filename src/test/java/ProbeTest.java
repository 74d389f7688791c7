import org.junit.Test;

public class ProbeTest {
    static void s(String t) {
        BattleCanvas b = GameCanvas.commands;
        System.out.println(t + " cur=" + Phone.current() + (b == null ? "" : " gold2=" + BattleCanvas.gold2 + " food=" + b.costs[0] + " idle=" + BattleCanvas.idlePeople + "/" + BattleCanvas.idleMax + " pop=" + BattleCanvas.gold + " morale=" + BattleCanvas.morale + " y/m=" + BattleCanvas.counters[0] + "/" + BattleCanvas.counters[1] + " cursor=" + b.cursorX + "," + b.cursorY + " view=" + b.viewX + "," + b.viewY + " hud=" + b.hudHidden + " det=" + b.inDetailView + " drag=" + b.dragging + " sub=" + b.inSubPanel + " assign=" + b.assignMode + " dlgType=" + b.dialogType + " sel=" + b.selectedItem + " cursorIdx=" + b.cursor + " msg=" + b.message + " hasMsg=" + b.hasMessage + " code=" + b.actionCode + " build=" + b.buildMode + " canBuild=" + b.canBuild + " pend=" + b.pendingName));
    }
    @Test
    public void probe() throws Exception {
        Phone.start();
        Phone.press(Phone.FIRE);
        System.out.println("submenu " + GameMidlet.mainMenu.inSubmenu + " world " + GameMidlet.mainMenu.world);
        Phone.press(Phone.FIRE);
        Phone.waitFor(BattleCanvas.class);
        s("city");
        Phone.press(Phone.SOFT_RIGHT); s("-7");
        Phone.press(Phone.FIRE); s("fire");
        Phone.press(Phone.FIRE); s("fire");
        Phone.press(Phone.RIGHT); s("right");
        Phone.press(Phone.FIRE); s("fire");
        Phone.press(Phone.FIRE); s("fire place");
        for (int i=0;i<3;i++) { Phone.press(Phone.RIGHT); }
        s("moved");
        Phone.press(Phone.FIRE); s("fire place");
        System.out.println(BattleCanvas.mapTiles[25+19*48] + " " + BattleCanvas.mapTiles[26+19*48]);
    }
}
