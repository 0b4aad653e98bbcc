/*
 * Finds the program's install folder and registers, for the current user, a .crpt file association
 * whose open action starts the jar with the Java runtime this code is running under. install()
 * picks the folder from the CRPT_HOME system property, then a stored preference, then the working
 * directory, and hands it to registerAssociation with overwriting on. registerAssociation removes
 * any existing .crpt association, builds the launch command and icon path for the current OS, and
 * registers the new association. If the service reports the association already exists, it
 * unregisters and registers once more.
 */
package uk.co.braleria.cryptosaurus;

import java.io.File;
import java.util.prefs.Preferences;

import org.jdesktop.jdic.filetypes.Action;
import org.jdesktop.jdic.filetypes.Association;
import org.jdesktop.jdic.filetypes.AssociationAlreadyRegisteredException;
import org.jdesktop.jdic.filetypes.AssociationNotRegisteredException;
import org.jdesktop.jdic.filetypes.AssociationService;
import org.jdesktop.jdic.filetypes.RegisterFailedException;

/**
 * Installs cryptosaurus so that you can double click on crpt files
 */
public class Installer {
	Preferences prefs;
	private AssociationService associationService;

	public Installer() {
		this.prefs = Preferences.userNodeForPackage(Installer.class);
		this.associationService = new AssociationService();
	}

    private boolean isRegistered() {
        return null != associationService.getFileExtensionAssociation(".crpt");
    }

    private void registerAssociation(File crptHome, boolean overwriteExisting) throws
            AssociationAlreadyRegisteredException, RegisterFailedException, AssociationNotRegisteredException {

        // With overwriteExisting false, an existing .crpt association is kept unchanged; install()
        // always passes true.
        if(!overwriteExisting && isRegistered()) {
            return;
        }

        // Clears any earlier association before registering. A failure here, such as having
        // nothing to unregister, is only printed so that registration still goes ahead.
        try {
            Association oldAs = associationService.getFileExtensionAssociation(".crpt");
            associationService.unregisterUserAssociation(oldAs);
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        Association a = associationService.getFileExtensionAssociation(".crpt");
        System.out.println("a = " + a);
        System.out.println("registering");

        Association newAs = new Association();
        // associate the extension
        newAs.addFileExtension(".crpt");

        newAs.setDescription("cryptosaurus cryptule");

        File jarFile = new File(crptHome, "cryptosaurus14.jar");
        // create a open action
        String arg = " $1";
        String javaExe = "java";
        String iconFile;
        // The placeholder for the opened file differs by OS: Windows uses %1 and javaw, the
        // launcher without a console window. Mac and other systems use $1, with a .icns or .png
        // icon from crptHome.
        String os = System.getProperty("os.name").toLowerCase();
        if(os.indexOf("win") != -1) {
            arg = " %1";
            iconFile = "icon.ico";
             javaExe = "javaw";
        }else if(os.indexOf("mac") != -1) {
            arg = " $1";
            iconFile = "Cryptosaurus.icns";
        }else {
            iconFile = "java_jar.png";
        }

        // Example on Linux with java.home /opt/jre and crptHome /home/u/crpt: /opt/jre/bin/java
        // -DCRPT_HOME="/home/u/crpt" -jar "/home/u/crpt/cryptosaurus14.jar" $1.
        String command = System.getProperty("java.home") + File.separator + "bin" + File.separator + javaExe;
        command +=" -DCRPT_HOME=\"" + crptHome.getAbsolutePath() + "\"";
        command += " -jar \"" + jarFile.getAbsolutePath() + "\"" + arg;

        Action action = new Action("open", command);
        // add the action to the Association
        newAs.addAction(action);

        // set the icon file
        String iconFileName = new File(crptHome, iconFile).getAbsolutePath();
        System.out.println("iconFileName = " + iconFileName);
        newAs.setIconFileName(iconFileName);

        // register the association for the current user
        System.out.println("registered a=" + action);
        // Registers once more only after an AssociationAlreadyRegisteredException; a second
        // failure propagates to install().
        try {
            associationService.registerUserAssociation(newAs);
        } catch (AssociationAlreadyRegisteredException e) {
            try {
                Association oldAs = associationService.getFileExtensionAssociation(".crpt");
                associationService.unregisterUserAssociation(oldAs);
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            associationService.registerUserAssociation(newAs);
        }
    }

	public void install() {
        String crptHome = null;
        // Loops until a non-empty value is found. Pass 0 reads the property and pass 1 reads the
        // preference; from pass 2 on it uses user.dir. Example: CRPT_HOME unset and the preference
        // set to /x stops at pass 1 with /x.
        for (int i = 0; null == crptHome || crptHome.length() == 0; i++) {
            switch (i) {
                case 0: // read from property
                {
                    crptHome = System.getProperty("CRPT_HOME");
                    break;
                }
                case 1: //		preferences
                {
                    crptHome = Preferences.userRoot().node("uk/co/braleria/cryptosaurus").get(
                            "CRYPTOSAURUS_HOME", null);
                    break;
                }
                default: {
                    crptHome = System.getProperty("user.dir");
                    break;
                }
            }
        }
        // Registration errors are printed and swallowed, so a caller such as main still opens its
        // window.
        try {
			registerAssociation(new File(crptHome), true);
		} catch (AssociationAlreadyRegisteredException e) {
			e.printStackTrace();
		} catch (RegisterFailedException e) {
			e.printStackTrace();
		} catch (AssociationNotRegisteredException e) {
			e.printStackTrace();
		}
	}
}
