/*
 * Advertises this device as a DNS-SD service of type _nrcp._tcp and, once registration succeeds,
 * discovers other services of that type. A caller-owned list of AddressInfo entries is kept in
 * step with found and lost services, and each such event posts REFRESH to the Handler.
 * NSDConnectGetAddress resolves a chosen entry's host and port into that entry. unregisterService
 * stops discovery and withdraws the advertisement.
 */
package com.example.vjencoder.util;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;

public class NSDListenFound {
	private Context mContext;
	private Handler handler;
	private NsdManager nsdManager;
	private NsdManager.RegistrationListener mRegistrationListener;
	private NsdManager.DiscoveryListener nsdDicListener;
	/**
	 * Set from the device brand, then from the name actually registered; onServiceFound uses it to
	 * skip this device's own service.
	 */
	public String mDiscoveryServiceName = "Unknow";
	private ArrayList<AddressInfo> infolist;
	/**
	 * True from the discovery request until discovery fails to start or stops; gates
	 * stopServiceDiscovery in unregisterService.
	 */
	private boolean discoverStart = false;
	public NSDListenFound(Context context, Handler handler,
			ArrayList<AddressInfo> infos) {
		this.mContext = context;
		this.handler = handler;
		nsdManager = (NsdManager) mContext
				.getSystemService(Context.NSD_SERVICE);
		this.infolist = infos;
	}

	public void registerService() {
		ServerSocket sock;
		int port = 0;
		try {
			// Binding port 0 makes the system pick a free port, which is read and then released
			// for advertising; if binding fails the advertised port stays 0.
			sock = new ServerSocket(0);
			port = sock.getLocalPort();
			sock.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// 设置nsdinfo
		NsdServiceInfo nsdServiceInfo = new NsdServiceInfo();
		// 设置服务区别名字
		String Brand = Build.BRAND;
		if (Brand != null && Brand.length() > 0) {
			mDiscoveryServiceName = Brand;
		}
		nsdServiceInfo.setServiceName(mDiscoveryServiceName);
		nsdServiceInfo.setServiceType("_nrcp._tcp.");
		nsdServiceInfo.setPort(port);

		mRegistrationListener = new NsdManager.RegistrationListener() {

			@Override
			public void onServiceRegistered(NsdServiceInfo serviceInfo) {
				// The registered name can differ from the requested one, so it is stored before
				// discovery starts.
				mDiscoveryServiceName = serviceInfo.getServiceName();
				Log.e("nsdserviceinfo", "onServiceRegistered : ");
				discoverService();
			}
			@Override
			public void onRegistrationFailed(NsdServiceInfo arg0, int arg1) {
				// Clearing the listener keeps unregisterService from unregistering a service that
				// never registered.
				mRegistrationListener = null;
				Log.e("nsdserviceinfo", "onRegistrationFailed : ");
			}

			@Override
			public void onServiceUnregistered(NsdServiceInfo arg0) {
				Log.e("nsdserviceinfo", "onServiceUnregistered : ");
			}

			@Override
			public void onUnregistrationFailed(NsdServiceInfo arg0, int arg1) {
				Log.e("nsdserviceinfo", "onUnregistrationFailed : ");
			}
		};
		// //开始注册
		nsdManager.registerService(nsdServiceInfo,
				NsdManager.PROTOCOL_DNS_SD, mRegistrationListener);
	}
	public void discoverService(){
		nsdDicListener = new NsdManager.DiscoveryListener() {

			@Override
			public void onStopDiscoveryFailed(String arg0, int arg1) {
			}
			@Override
			public void onStartDiscoveryFailed(String arg0, int arg1) {
				discoverStart = false;
			}

			@Override
			public void onServiceLost(NsdServiceInfo info) {
				String servicename = info.getServiceName();
				// //名字为空就返回
				if (servicename == null)
					return;

				// //第一步先看看之前有没有这个拉流地址
				boolean havethis = false;
				AddressInfo getinfo;
				int i = 0;
				String getname;
				for (i = 0; i < infolist.size(); i++) {
					getinfo = infolist.get(i);
					getname = getinfo.getName();
					if (getname == null)
						continue;
					if (getname.equals(servicename)) {
						havethis = true;
						break;
					}
				}
				// i points at a match only when havethis is set; otherwise it equals the list
				// size. Only the first entry with that name is removed.
				if (havethis)
					infolist.remove(i);
				// 告诉上一层
				Message msg = handler.obtainMessage();
				msg.what = MyStatus.REFRESH;
				handler.sendMessage(msg);
			}

			@Override
			public void onServiceFound(NsdServiceInfo info) {
				String servicename = info.getServiceName();
				// //名字为空或者是同一个名字就返回
				if (servicename == null)
					return;
				if (servicename.equals(mDiscoveryServiceName)) {
					return;
				}
				boolean nothis = true;
				for (AddressInfo getinfo : infolist) {
					String getname = getinfo.getName();
					if (getname == null)
						continue;
					if (getname.equals(servicename)) {
						nothis = false;
						break;
					}
				}
				// Duplicate names are not added again, yet REFRESH is posted for every found
				// service; new entries hold only the name and NsdServiceInfo until resolved.
				if (nothis) {
					infolist.add(new AddressInfo(servicename, null, null, info));
				}
				// 告诉上一层，寻找服务成功
				Message msg = handler.obtainMessage();
				msg.what = MyStatus.REFRESH;
				handler.sendMessage(msg);
			}

			@Override
			public void onDiscoveryStopped(String arg0) {
				discoverStart=false;
			}

			@Override
			public void onDiscoveryStarted(String arg0) {
				discoverStart=true;
			}
		};
		discoverStart = true;
		nsdManager.discoverServices("_nrcp._tcp",
				NsdManager.PROTOCOL_DNS_SD, nsdDicListener);
	}

	public synchronized void NSDConnectGetAddress(final AddressInfo addressInfo) {
		NsdManager.ResolveListener myResolveListener = new NsdManager.ResolveListener(){

			@Override
			public void onServiceResolved(NsdServiceInfo info) {
				//如果取到了再返回
				if (info.getHost()!=null) {
					String hostAddress = info.getHost().getHostAddress();
					int port = info.getPort();
					if (hostAddress != null) {
						addressInfo.setHostAddress(hostAddress);
						addressInfo.setPort(String.valueOf(port));
						//告诉handler,显示成功的消息
						Message msg = handler.obtainMessage();
						msg.what = MyStatus.NSDGETHOST_SUCCESS;
						handler.sendMessage(msg);
						return;
					}
				}
				//取不到IP
				Message msg = handler.obtainMessage();
				msg.what = MyStatus.NSDGETHOST_ERROR;
				handler.sendMessage(msg);
			}

			@Override
			public void onResolveFailed(NsdServiceInfo arg0, int arg1) {
				//取不到IP
				Message msg = handler.obtainMessage();
				msg.what = MyStatus.NSDGETHOST_ERROR;
				handler.sendMessage(msg);
			}
			
		};
		// Uses the NsdServiceInfo stored when the service was found; the outcome arrives through
		// the listener.
		nsdManager.resolveService(addressInfo.getNsdServiceInfo(), myResolveListener);
	}
	public void unregisterService() {
		// Discovery is stopped once it has been asked for, unless it failed to start or has stopped.
		if(nsdDicListener!=null&&discoverStart)
			nsdManager.stopServiceDiscovery(nsdDicListener);
		if(mRegistrationListener!=null)
		nsdManager.unregisterService(mRegistrationListener);
	}
}
