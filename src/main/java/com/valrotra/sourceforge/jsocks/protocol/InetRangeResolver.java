package com.valrotra.sourceforge.jsocks.protocol;

import java.net.InetAddress;
import java.net.UnknownHostException;

import unnamed.IpAddressConverter;

/**
 * Resolves a host name or an address range and stores the result in the
 * given entry, either in a separate thread or in the current one.
 */
class InetRangeResolver implements Runnable{

	/**
	 * Slot 0 holds the host name (read only when from is null), slot 1 the resolved InetAddress,
	 * slots 2 and 3 the first and last address of the range as Long.
	 */
	Object[] entry;
	String from,to;

	InetRangeResolver(Object[] entry){
		this.entry = entry;
		from = null;
		to = null;
	}

	InetRangeResolver(Object[] entry,String from,String to){
		this.entry = entry;
		this.from = from;
		this.to = to;
	}

	/**
	 * Resolves host/network to InetAddress.
	 */
	public final void resolve(){
		resolve(true);
	}

	/**
	 * @param trueAsync If <strong>true</strong> resolves
	 * host or range using separate thread, otherwise resolves in current
	 * thread and <strong>blocks</strong> until host is resolved.
	 *
	 */
	public final void resolve(boolean trueAsync){
		// With trueAsync the call returns before the entry is filled.
		if(trueAsync)
			new Thread(this).start();
		else
			run();
	}

	@Override
    public void run(){
		try{
			if(from == null){
				InetAddress addr = InetAddress.getByName((String)entry[0]);
				entry[1] = addr;
				Long n = new Long(IpAddressConverter.ipToLong(addr));
				entry[2]  = n;
				// A single host is a range of one, so both ends get the same number.
				entry[3] = n;

			}else{
				// Both ends are resolved before either slot is written, so if either name is
				// unknown, slots 2 and 3 keep their old values.
				InetAddress fip = InetAddress.getByName(from),
						tip = InetAddress.getByName(to);
				entry[2]  = new Long(IpAddressConverter.ipToLong(fip));
				entry[3] = new Long(IpAddressConverter.ipToLong(tip));
			}
		}catch(UnknownHostException uhe){}
	}
}
