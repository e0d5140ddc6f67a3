/**
 * Static holder of shared game settings: ten pad values all starting at -100, the status and hint
 * texts, and parallel per-index tables of ten purchase names and descriptions whose last four
 * descriptions are empty. It also holds purchase code arrays, two status messages and fifteen
 * max-level bytes. reset first calls SplashScreen.loadPhase(0) and then sets both texts to the
 * empty string.
 */
public final class GameConfig {

	public static byte[] padValues = { -100, -100, -100, -100, -100, -100,
			-100, -100, -100, -100 };
	public static String statusText;
	public static String hintText;
	private static final byte[] purchaseSave = { 2, 1, 4, 5 };
	private static final byte[] purchaseSaveMask = { 2 };;
	private static final byte[] purchaseRead = { 0 };
	private static final byte[] purchaseReadMask = { 3 };

	private static final String[] purchaseNames = { "开启关卡", "双倍经验",
			"40000金钱", "复活送等级", "连升十级", "夺魂套装", "武器1", "武器2", "武器3",
			"武器4" };
	private static final String[] purchaseDescriptions = { "开启所有剧情,展开诛神之战的宿命。",
			"获得双倍经验,同时召唤兽也获得双倍经验,绝对的物超所值。", "立即获得40000金币,用处多多,多多易善。",
			"满状态原地复活,同时连升五级。", "瞬间提升主角十级,同时提升所有召唤兽十级。",
			"装备夺魂套装,体验斩杀的快感。", "", "", "", "" };
	private static final String[] statusMessages = { "该服务已开启", "无需重复购买" };
	private static final byte[] maxLevels = { 4, 2, 2, 2, 2, 4, 2, 2, 2, 2,
			2, 2, 2, 2, 2 };

	public static void reset() {
        SplashScreen.loadPhase(0);
		GameConfig.statusText = GameConfig.hintText = "";
	}

	private GameConfig() {
	}
}
