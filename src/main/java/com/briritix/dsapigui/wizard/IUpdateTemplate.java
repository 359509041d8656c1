package com.briritix.dsapigui.wizard;

/** What the pages of {@link DSASetupWizard} ask of the wizard. */
public interface IUpdateTemplate {

	/** The page has changed the template: the other pages are shown it again, and the buttons brought up to date. */
	void updateTemplate();

	/**
	 * @return what is known now of the host and port the new DSA may listen on; if nothing is, a check is started
	 *         and the pages are told when it comes in ({@link DSASetupWizard.ITemplateListener#portcheckUpdate()})
	 */
	DSASetupWizard.PortState checkHostPortState(String host, int port);

	/** Forgets what the checks found, so that each port is checked again. */
	void refreshAllPortChecks();
}
