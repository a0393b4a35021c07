/*
 * Three fixed five-slot arrays of names, ports and IP address strings, passed to
 * tongeasy.TE_tpinit.
 */
package welleto;

public class UPNODE_INFO 
{
	public String UName[] = new String[5];
	public int 	UPort[] = new int[5];
	public String UIPAddr[] = new String[5];

	public UPNODE_INFO()
	{
	}
}
