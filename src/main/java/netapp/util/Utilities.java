package netapp.util;

// This class is a catch all for general utilties which will be added to
// but perhaps best not extended to include specialized operations which
// deserve their own class or even full tree hierarchy

/**
 	This Class has static methods which serve as general utilities
*/
public final class Utilities{
		
		/**
			Return status based on whether command prints anything.
			If it prints something it is assumed the operation failed.
			
			@param command command string to send to system  
		*/
		public static ApiStatus doCmd ( String command )
		{
				// Any output at all is taken as failure: status "4" with the output as message.
				String result = ONTAP.systemGrab( command );

				if( (result != null) && (result.length() > 0) )
			  	return new ApiStatus("4", result); 

			  else return new ApiStatus("0");
		}

		/**
			A multi-sysgrab convenience routine  
		*/
		public static ApiStatus doCmdAndCheckReturn ( 
			String command, String expected )
		{
				String result = ONTAP.systemGrab( command );

				// A command that prints nothing counts as success.
				if((result == null) || (result.equals("")))
			  	return new ApiStatus("0");

		    // If the command prints something then expect that the expected
		    // string will be echoed in it and look for it.
		    if(result != null) 
		    {
		    	// Output containing expected is success; any other output is status "4". Both
		    	// carry the output.
		    	if(result.indexOf(expected) >= 0) 
		    		return new ApiStatus("0", result);
		    	return new ApiStatus("4", result);
		    }

		    return new ApiStatus("0");
		}
		
		
		private Utilities() {}
		
		/**
			Null or empty string evaluated here 
		*/
		public static final boolean isNullOrBlank( String stringArg ) {
			
			// Whitespace counts as content: " " is not blank here.
			return ( (stringArg == null) || (stringArg.length() <= 0) );
		}
																						  		
}
