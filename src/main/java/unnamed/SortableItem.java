/*
 * Holds one row of the sortable list: a separator, item or spacer type, the display texts, an
 * optional tag and an id.
 */
package unnamed;

public final class SortableItem {
	// fields
	public static final int TYPE_SEPARATOR = 0;
	public static final int TYPE_ITEM = 1;
	public static final int TYPE_SPACER = 2;

	private String text;
	private String subtext;
	private int type;
	private Object tag;
	private int id;

	/**
	 * Shared by all instances and never reset, so each new item takes the next number counting up
	 * from 0.
	 */
	private static int idCounter = 0;

	public SortableItem(int type, String text) {
		super();
		this.id = idCounter++;
		this.type = type;
		this.text = text;
	}

	public SortableItem(String text, String subtext, Object tag) {
		this(TYPE_ITEM, text);
		this.subtext = subtext;

		this.tag = tag;
	}

	public final boolean isSeparator() {
		return type == TYPE_SEPARATOR;
	}

	public final boolean isItem() {
		return type == TYPE_ITEM;
	}

	public final boolean isSpacer() {
		return type == TYPE_SPACER;
	}

	/**
	 * @return the id
	 */
	public final int getId() {
		return id;
	}

	public final String[] getTexts() {
		// Separators return only the title. Other types return the title and the subtext, and the
		// subtext is null for items built with the type-and-text constructor.
		return isSeparator() ? new String[] { text } : new String[] { text,
				subtext };
	}

	public final Object getTag() {
		return tag;
	}
}
