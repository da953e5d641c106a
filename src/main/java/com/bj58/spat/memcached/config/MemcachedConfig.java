/*
 * Builds a client configuration from an XML file, and each call to getInstrance parses the file
 * anew and returns a new instance. It reads the memcached element's keyPrefix, one ServerConfig
 * per servers/add element, and a SocketPoolConfig from the socketPool attributes. It also reads
 * optional class names for the serializer and protocol factory, plus a host:port for the UDP log
 * server. Settings the file does not name keep their initial values, and any failure while loading
 * surfaces as a ConfigException carrying the path.
 */
package com.bj58.spat.memcached.config;

import com.bj58.spat.memcached.exception.ConfigException;
import com.bj58.spat.memcached.protocol.IProtocolFactory;
import com.bj58.spat.memcached.protocol.binary.BinaryProtocolFactory;
import com.bj58.spat.memcached.serializer.ISerializer;
import com.bj58.spat.memcached.serializer.JavaSerializer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MemcachedConfig {

	private static final Log logger = LogFactory
			.getLog(MemcachedConfig.class);
	private String keyPrefix;

	private SocketPoolConfig socketPool;

	private ServerConfig[] servers;

	/**
	 * Used unless a serializer element names another class.
	 */
	private ISerializer serializer = new JavaSerializer();

	/**
	 * Used unless a protocolFactory element names another class.
	 */
	private IProtocolFactory protocolFactory = new BinaryProtocolFactory();
	
	private MemcachedConfig() {
	}
	
	public static MemcachedConfig getInstrance(String path) throws ConfigException {
		return loadConfig(path);		
	}

	/**
	 * Every exception inside the try is caught at the end and rewrapped in one ConfigException
	 * naming the path, including the ConfigException thrown when the server list is empty and
	 * parse errors in numeric attributes.
	 */
	private static MemcachedConfig loadConfig(String path)
			throws ConfigException {
		logger.info(new StringBuilder().append("memcache config path:")
				.append(path).toString());
		MemcachedConfig config = new MemcachedConfig();
		// 实例化一个documentBuilderFactory 用于加载解析XML
		try {
			DocumentBuilderFactory domFactory = DocumentBuilderFactory
					.newInstance();
			domFactory.setNamespaceAware(true);
			// 不解析外部实体
			domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			domFactory.setExpandEntityReferences(false);
			DocumentBuilder builder = domFactory.newDocumentBuilder();
			Document doc = builder.parse(path);
			XPathFactory factory = XPathFactory.newInstance();
			XPath xpath = factory.newXPath();

			// 解析memcached
			XPathExpression xMemcache = xpath.compile("//memcached");
			// "//memcached" matches anywhere in the document, and evaluating as NODE takes only
			// the first match.
			Node nMemcache = (Node) xMemcache.evaluate(doc,
					XPathConstants.NODE);
			if (nMemcache == null)
				throw new Exception("Bad config file,not find 'memcached' node");

			NamedNodeMap atts = nMemcache.getAttributes();
			// keyPrefix is optional; when it is absent the field stays null.
			Node attKeyPrefix = atts.getNamedItem("keyPrefix");
			if (attKeyPrefix != null)
				config.setKeyPrefix(attKeyPrefix.getNodeValue());

			// 解析servers节点
			XPathExpression xServer = xpath
					.compile("//memcached/servers/add");
			// Collects add elements from the servers child of every memcached element, in document
			// order.
			NodeList nServers = (NodeList) xServer.evaluate(doc,
					XPathConstants.NODESET);
			int serversLen = nServers.getLength();
			if (serversLen == 0)
				throw new ConfigException(new StringBuilder().append(
						"have no server node! config file:").append(path)
						.toString());
			// The array has one slot per add element; an element lacking address or port leaves
			// its slot null rather than being skipped, so the array can hold nulls.
			ServerConfig[] serverList = new ServerConfig[serversLen];
			for (int i = 0; i < serversLen; i++) {
				Node server = nServers.item(i);
				if (server != null) {
					NamedNodeMap attServer = server.getAttributes();
					Node attIP = attServer.getNamedItem("address");
					Node attPort = attServer.getNamedItem("port");
					if (attIP != null && attPort != null) {
						// A non-numeric port makes parseInt throw, which aborts the whole load.
						serverList[i] = new ServerConfig(attIP.getNodeValue(),
								Integer.parseInt(attPort.getNodeValue()));
					}
				}

			}

			config.setServers(serverList);
			// 解析socketPool
			XPathExpression xSocketPool = xpath.compile("//socketPool");
			Node nSocketPool = (Node) xSocketPool.evaluate(doc,
					XPathConstants.NODE);
			// Created even when no socketPool element exists, so the config always holds a pool
			// carrying the SocketPoolConfig defaults.
			SocketPoolConfig sp = new SocketPoolConfig();
			if (nSocketPool != null) {
				NamedNodeMap attSocketPool = nSocketPool.getAttributes();
				// 获取初始链接数
				Node attInitConn = attSocketPool.getNamedItem("initConn");
				// 获取最小链接数
				Node attMinConn = attSocketPool.getNamedItem("minConn");
				// 获取最大链接数
				Node attMaxConn = attSocketPool.getNamedItem("maxConn");
				// 获取Socket存活检测
				Node attAliveCheck = attSocketPool.getNamedItem("aliveCheck");
				// 获取socket读取连接时间
				Node attReadTimeOut = attSocketPool.getNamedItem("readTimeOut");
				// 获取socket连接连接时间
				Node attConnectTimeOut = attSocketPool
						.getNamedItem("connectTimeOut");
				// 获取socket连接时failover
				Node attFailover = attSocketPool.getNamedItem("failover");
				// 获取socket connect的维持时间
				Node attMaintSleep = attSocketPool.getNamedItem("maintSleep");
				// 获取socket传输过程中nagle算法的设置
				Node attNagle = attSocketPool.getNamedItem("nagle");

				Node attMaxPakageSize = attSocketPool
						.getNamedItem("maxPakageSize");

				Node attRecvBufferSize = attSocketPool
						.getNamedItem("recvBufferSize");

				Node attSendBufferSize = attSocketPool
						.getNamedItem("sendBufferSize");
				// Each attribute overrides a default only when present. Integer values go through
				// parseInt and abort the load if malformed, while Boolean.parseBoolean yields
				// false for any text other than true, ignoring case.
				if (attInitConn != null)
					sp.setInitConn(Integer.parseInt(attInitConn.getNodeValue()));
				if (attMinConn != null)
					sp.setMinConn(Integer.parseInt(attMinConn.getNodeValue()));
				if (attMaxConn != null)
					sp.setMaxConn(Integer.parseInt(attMaxConn.getNodeValue()));
				if (attAliveCheck != null)
					sp.setAliveCheck(Boolean.parseBoolean(attAliveCheck
							.getNodeValue()));
				if (attReadTimeOut != null)
					sp.setReadTimeOut(Integer.parseInt(attReadTimeOut
							.getNodeValue()));
				if (attConnectTimeOut != null)
					sp.setConnectTimeOut(Integer.parseInt(attConnectTimeOut
							.getNodeValue()));
				if (attFailover != null)
					sp.setFailover(Boolean.parseBoolean(attFailover
							.getNodeValue()));
				if (attMaintSleep != null)
					sp.setMaintSleep(Integer.parseInt(attMaintSleep
							.getNodeValue()));
				if (attNagle != null)
					sp.setNagle(Boolean.parseBoolean(attNagle.getNodeValue()));
				if (attMaxPakageSize != null) {
					sp.setMaxPakageSize(Integer.parseInt(attMaxPakageSize
							.getNodeValue()));
				}
				if (attRecvBufferSize != null) {
					sp.setRecvBufferSize(Integer.parseInt(attRecvBufferSize
							.getNodeValue()));
				}
				if (attSendBufferSize != null) {
					sp.setSendBufferSize(Integer.parseInt(attSendBufferSize
							.getNodeValue()));
				}
			}
			config.setSoketPool(sp);

			// serializer
			XPathExpression xSeril = xpath.compile("//serializer");
			// The text content is used as-is, so whitespace around the class name inside the
			// element becomes part of the name passed to Class.forName.
			Node nSeril = (Node) xSeril.evaluate(doc, XPathConstants.NODE);
			if (nSeril != null) {
				logger.info(new StringBuilder().append(
						"memcache serializer:").append(nSeril.getTextContent())
						.toString());
				// The text must be a fully qualified class name with an accessible no-argument
				// constructor; an unknown class, or one not implementing ISerializer, fails the
				// load.
				config.setSerializer((ISerializer) Class.forName(
						nSeril.getTextContent()).newInstance());
			}
			
			// protocolFactory
			XPathExpression xProtocol = xpath.compile("//protocolFactory");
			Node nProtocol = (Node)xProtocol.evaluate(doc, XPathConstants.NODE);
			if(nProtocol != null) {
				logger.info(new StringBuilder().append(
						"memcache protocolFactory:").append(nProtocol.getTextContent())
						.toString());
				// Same reflective loading as the serializer, cast to IProtocolFactory.
				config.setProtocolFactory((IProtocolFactory)Class.forName(
						nProtocol.getTextContent()).newInstance());
			}

			//udpLog
			XPathExpression xUdpLog = xpath.compile("//udpLog");
			Node nUdpLog = (Node)xUdpLog.evaluate(doc, XPathConstants.NODE);
			if(nUdpLog != null) {
				String ipPort = nUdpLog.getTextContent();
				logger.info(new StringBuilder().append(
						"memcache udpLog:").append(ipPort)
						.toString());
				// The limit of 2 splits only at the first colon, so "host:11211" gives "host" and
				// "11211". Text without a colon leaves a single element, and reading ary[1] then
				// throws, failing the load.
				String[] ary = ipPort.split(":",2);
				config.setUdpServer(new ServerConfig(ary[0],Integer.parseInt(ary[1])));
			}
		} catch (Exception e) {
			throw new ConfigException(new StringBuilder().append(
					"load config error path:").append(path).toString(), e);
		}

		return config;
	}

	public String getKeyPrefix() {
		return keyPrefix;
	}

	public void setKeyPrefix(String keyPrefix) {
		this.keyPrefix = keyPrefix;
	}

	public SocketPoolConfig getSoketPool() {
		return socketPool;
	}

	public void setSoketPool(SocketPoolConfig socketPool) {
		this.socketPool = socketPool;
	}

	public ServerConfig[] getServers() {
		return servers;
	}

	public void setServers(ServerConfig[] servers) {
		this.servers = servers;
	}

	public ISerializer getSerializer() {
		return serializer;
	}

	public void setSerializer(ISerializer serializer) {
		this.serializer = serializer;
	}

	public IProtocolFactory getProtocolFactory() {
		return protocolFactory;
	}

	public void setProtocolFactory(IProtocolFactory protocolFactory) {
		this.protocolFactory = protocolFactory;
	}

	/**
	 * Public and static, so these values are shared by every config instance and any caller can
	 * change them.
	 */
	public static int MAX_WRITE_QUEUE_LEN = 100000;

	
	public static int SEND_RETRY_COUNT = 100000;

	/**
	 * Replaced only when the file has a udpLog element.
	 */
	private ServerConfig udpServer = new ServerConfig("192.168.9.120", 10000);

	public void setUdpServer(ServerConfig udpServer) {
		this.udpServer = udpServer;
	}

	public ServerConfig getUdpServer() {
		return udpServer;
	}

}
