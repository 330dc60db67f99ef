package netapp.servlet;

class ServletGroup extends ThreadGroup {
	
	public void uncaughtException(Thread thread, Throwable e) {
		// uncaught exceptions in servlet threads are ignored
	}
	
	public ServletGroup(String name) {
		super(name);
	}
}
