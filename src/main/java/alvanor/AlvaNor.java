package alvanor;

import view.Console;

public class AlvaNor {
	private static AlvaNor alvanor;
	public static String CLASS_NAME;

	private Console consol;

	private AlvaNor() {
		//default constructor
		init();
	}

	private AlvaNor(String[] args) {
		init();
	}
	
	private void init() {
		consol = new Console();
		consol.setVisible(true);
	}

	public static final AlvaNor createAlvaNor() {
		if(alvanor == null) {
			alvanor = new AlvaNor();
		}

		return alvanor;
	}

	/**
	 * Only the first call builds the instance; later calls return it and ignore their args.
	 */
	public static final AlvaNor createAlvaNor(String[] args) {
		if(alvanor == null) {
			alvanor = new AlvaNor(args);
		}
		
		return alvanor;
	}

	
	public static void main(String[] args) {
		alvanor = createAlvaNor(args);
		// Null until main has run.
		CLASS_NAME = alvanor.getClass().getName();
	}
}
