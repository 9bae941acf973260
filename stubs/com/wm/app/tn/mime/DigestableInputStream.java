// Stand-in for the document manager's digesting stream type (declared, not used, by the package).
package com.wm.app.tn.mime;

import java.io.InputStream;

public abstract class DigestableInputStream extends InputStream
{
}
